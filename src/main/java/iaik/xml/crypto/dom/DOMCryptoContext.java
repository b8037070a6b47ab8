package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Debug;

import java.util.WeakHashMap;

import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOMCryptoContext is a class which contains contextual information
 * required to perform XML DOM encryption, decryption, signing, or
 * validation. In addition to standard contextual properties described in the
 * Java API documentation of the superclass, this context provides
 * further property keys and a lookup of unmarshalled structures by ID.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext
{

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  PUBLIC KONSTANTS
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Key to associate with the output stream debug output is written to.
   */
  public static final String DEBUG_OS = "iaik.xml.crypto.debug.OutputStream".intern();



  /**
   * System property selecting the debug output stream ({@link Debug#SYS_OUT}
   * or {@link Debug#SYS_ERR}) if none is associated with {@link #DEBUG_OS}.
   */
  public static final String SYSTEM_PROPERTY_DEBUG_OS = "iaik.xml.crypto.dom.DOMCryptoContext.debug".intern();


  /**
   * Key to associate with a <code>byte[]</code> holding the linebreak
   * used for Base64 data.
   */
  public static final String BASE64_LINEBREAK = "iaik.xml.crypto.base64.linebreak".intern();

  /**
   * Key of the sign-over setting for signature creation.
   */
  public static final String SIGN_OVER = "iaik.xml.crypto.dsig.sign-over".intern();



  /**
   * Key to associate with a {@link Boolean} to determine if data
   * returned by a reference shall be cached.
   */
  public static final String CACHE_REFERENCE = "javax.xml.crypto.dsig.cacheReference".intern();



  /**
   * Key to switch on/off fixing of subtree node-sets.
   * If not associated, the value of the system property
   * {@link #SYSTEM_PROPERTY_FIX_SUBTREE_NODESET} is adopted as <code>String</code>.
   */
  public static final String FIX_SUBTREE_NODESET = "iaik.xml.crypto.fixSubTreeNodeSet".intern();


  /**
   * System property whose value is associated with {@link #FIX_SUBTREE_NODESET}
   * if that key has not been set in the context.
   */
  public static final String SYSTEM_PROPERTY_FIX_SUBTREE_NODESET =
    "iaik.xml.crypto.dom.DOMCryptoContext.fixSubTreeNodeSet".intern();



  /**
   * <b>Internal use only:</b> Key associated with the dsig Schema instance.
   */
  private static final String DSIG_SCHEMA_INSTANCE = "iaik.xml.crypto.dsig.schema-instance".intern();


  /**
   * Key to associate with a positive {@link Integer} to customize
   * the maximum number of transforms.
   * The default value is 10.
   */
  public static final String MAX_NUM_OF_TRANSFORMS =
   "iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms".intern();


  /**
   * Key to switch on/off expansion of entity
   * references during parsing.
   */
  public static final String EXPAND_ENTITY_REFERENCES =
    "iaik.xml.crypto.utils.DOMUtils.parse.expandEntityReferences".intern();


  /**
   * Key to switch on/off ignoring whitespace in element
   * content during parsing.
   */
  public static final String IGNORING_ELEMENT_CONTENT_WHITESPACE =
    "iaik.xml.crypto.utils.DOMUtils.parse.ignoringElementContentWhitespace".intern();


  /**
   * Key of the NodeSetData-to-OctetStreamData conversion.
   */
  public static final String NODESETDATA_2_OCTETSTREAMDATA =
    "iaik.xml.crypto#NodeSetData2OctetStreamData".intern();


  /**
   * Key to associate with the <code>XPathEvaluator</code> implementation.
   * <p>This properties corresponding value type is {@link Class}.</p>
   */
  public static final String XPATH_EVALUATOR = "iaik.xml.filter.impl.dsig.XPathEvaluator".intern();


  /**
   * Key of the minimum allowed <code>HMACOutputLength</code>.
   */
  public static final String HMAC_MINIMUM_OUTPUT_LENGTH =
      "iaik.xml.crypto.dsig.HMAC.minimum.OutputLength".intern();


  /**
   * Key of the minimum allowed <code>HMACOutputLength</code> relative to
   * half of the digest length.
   */
  public static final String HMAC_MINIMUM_HALF_LENGTH = "iaik.xml.crypto.dsig.HMAC.minimum.HalfLength".intern();

  /**
   * Key of the setting whether the <code>HMACOutputLength</code> has to be
   * a multiple of 8.
   */
  public static final String HMAC_OUTPUT_LENGTH_MOD8 = "iaik.xml.crypto.dsig.HMAC.OutputLength.mod8".intern();


  /**
   * Key of the legacy setting allowing <code>HMACOutputLength</code>s
   * floored to a multiple of 8.
   */
  public static final String HMAC_OUTPUT_LENGTH_ALLOW_FLOORED_MOD8 = "iaik.xml.crypto.dsig.HMAC.legacy.OutputLength.floored";


  /**
   * Key of the setting whether a too short <code>HMACOutputLength</code>
   * causes an exception on verification.
   */
  public static final String HMAC_MINIMUM_OUTPUT_THROW_EX_ON_VERIFY = "iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify".intern();



  /**
   * Key to associate with a {@link Boolean}. If <code>true</code>, key names
   * are trimmed before further processing.
   */
  public static final String KEYINFO_TRIM_NAMES = "iaik.xml.crypto.dsig.keyinfo.TrimNames".intern();


  /**
   * Sets defaults of the default context if not already these properties
   * are associated with this context.
   *
   * @param cryptoContext the cryptoContext to be checked and maybe,
   * augmented by default settings.
   *
   * @see #setDefaultProperties()
   */
 static public void setDefaultsIfNotSet(
    XMLCryptoContext cryptoContext)
 {
    // Each default is applied only if the context has no value yet, so values the caller set
    // earlier are always kept.
    if (cryptoContext.getProperty(MAX_NUM_OF_TRANSFORMS)==null) {
      cryptoContext.setProperty(MAX_NUM_OF_TRANSFORMS,
        Integer.valueOf(10));
    }

    String sysProp = XSecProvider.getSysProperty(SYSTEM_PROPERTY_DEBUG_OS);
    // Only the exact values Debug.SYS_OUT and Debug.SYS_ERR select a stream. Any other value of
    // the system property is ignored.
    if (sysProp!=null) {
      if (cryptoContext.getProperty(DEBUG_OS)==null) {
        if (Debug.SYS_OUT.equals(sysProp)) {
          cryptoContext.setProperty(DEBUG_OS, System.out);
        } else  if (Debug.SYS_ERR.equals(sysProp)) {
          cryptoContext.setProperty(DEBUG_OS, System.err);
        }
      }
    }

    sysProp = XSecProvider.getSysProperty(SYSTEM_PROPERTY_FIX_SUBTREE_NODESET);
    if (sysProp!=null) {
      if (cryptoContext.getProperty(FIX_SUBTREE_NODESET)==null) {
        // The system property value is stored as a String, not converted to a Boolean.
        cryptoContext.setProperty(FIX_SUBTREE_NODESET,sysProp);
      }
    }
    // The subclass hook runs last, after the generic defaults have been applied.
    if (cryptoContext instanceof DOMCryptoContext) {
      ((DOMCryptoContext) cryptoContext).setDefaultProperties();
    }
 }


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  INSTANCE PRIVATE VARIABLES
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * internal map to hold all the {@link DOMStructure} instances that have
   * been unmarshalled and have an ID attribute.
   */
  private WeakHashMap id2DomStructure_;


  /**
   * Constructs a DOMCryptoContext instance containing the default context
   * parameters for signature generation or validation.
   */
  public DOMCryptoContext()
  {
    this(true);
  }


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

 /**
  * Constructs a DOMCryptoContext instance and, if <code>initialize</code>
  * is set to <code>true</code>, initializes values of the default context
  * parameters for signature generation or validation
  * if not yet set.
  *
  * @param initialize set to <code>true</code> if defaults initialized.
  *
  * @see #setDefaultsIfNotSet(XMLCryptoContext)
  */
  protected DOMCryptoContext (boolean initialize )
  {
    // The map is created before the defaults are applied because put and get route ID keys through
    // it. Being weak, an entry disappears once its ID key is no longer strongly referenced
    // elsewhere.
    id2DomStructure_ = new WeakHashMap(32);

    // When called from here, setDefaultProperties runs before any subclass constructor body. An
    // override therefore sees subclass fields still at their default values.
    if (initialize) {
      setDefaultsIfNotSet(this);
    }
  }


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  OVERRIDDEN METHODS
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Associate the specified object with the specified key. If the key is an ID key
   * for an Element of this document, the new association overrides any preceding association.
   *
   * @param key the key with which the specified value is to be associated
   * @param value the value to be associated with the specified key
   *
   * @return the previous object associated with <code>key</code>,
   * or <code>null</code> if there was none.
   */
  public Object put (Object key, Object value)
  {
    // ID keys are stored only in the weak map and never reach the superclass. They are therefore
    // found only through this class's get and getElementById.
    if (key instanceof DOMStructure.ID)
    {
      return id2DomStructure_.put(key,value);
    } else
    {
      return super.put(key, value);
    }
  }


  /**
   * Return the object associated with the specified key. If the key is of
   * ID kind, the associated
   * DOMStructure is returned (or <code>null</code> if not found).
   * Otherwise, the call is delegated to the next level.
   */
  public Object get (Object key)
  {
    if (key instanceof DOMStructure.ID)
    {
      return id2DomStructure_.get(key);
    } else
    {
        return super.get(key);
    }
  }


  /**
   * Stores the <code>Object</code> argument by the given
   * <code>String</code> name in this <code>DOMCryptoContext</code>.
   * The value type is checked for the following keys:
   * <ul>
   * <li>{@link #BASE64_LINEBREAK}: <code>byte[]</code></li>
   * <li>{@link #XPATH_EVALUATOR}: {@link Class}</li>
   * </ul>
   */
  public Object setProperty(String name, Object value) {
    
    // These casts only check the type: a value of the wrong type throws ClassCastException before
    // anything is stored.
    if (BASE64_LINEBREAK.equals(name)) {
      value = (byte[]) value;

    } else if (XPATH_EVALUATOR.equals(name)) {
      Class clazz = (Class)value;

    }
    return super.setProperty(name, value);

  }


  /**
   * Returns the <code>Element</code> whose ID <code>Attr</code>
   *  matches the specified string.
   *
   * @param elementId the element's ID
   *
   * @return the <code>Element</code> whose ID <code>Attr</code>
   *  matches the specified string or <code>null</code> if there is
   *  no <code>Element</code> with the specified string as the value
   *  of its ID <code>Attr</code>
   */
  public Element getElementById(String elementId)
  {

    // First look up the unmarshalled structures, then delegate to the superclass.
    DOMStructure ds = (DOMStructure) id2DomStructure_.get(DOMStructure.newIDforLookUp(elementId));

    // Only a registered structure whose node is an element is returned. Any other node type, or a
    // missing entry, falls back to the superclass lookup.
    if (ds != null)
    {
      Node n = ds.getNode();
      if (n.getNodeType() == Node.ELEMENT_NODE)
      {
        return (Element) n;
      }
    }

    return super.getElementById(elementId);
  }


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  EXTENDER METHODS
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


  /**
   * A method that may be overridden by subclasses to set default
   * property values. This method is called by {@link #setDefaultsIfNotSet(XMLCryptoContext)}.
   * The default implementation does nothing.
   */
  protected void setDefaultProperties()
  {
  }
}
