package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.CachedData;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Abstract instance base class for 'Reference' elements.
 */
public abstract class ReferenceType extends DOMURIReferenceImpl {

  /**
   * This is the classname required for incompatible data implementations used
   * in the nested class 'ReferenceType.SubTreeNodeSetFix'.
   */
  private static final String DOM_SUB_TREE_DATA 
    = "org.jcp.xml.dsig.internal.dom.DOMSubTreeData";  

  /**
   * The transforms (0..1).
   */
  protected TransformsType transforms_;

  /**
   * A result data (from transform)
   */
  protected Data result_;

  /**
   * The ID attribute, value without '#'.
   */
  protected String id_;

  /**
   * The cached digest input data.
   */
  protected CachedInputStream cachedDigestInput_;

  /**
   * The cached dereferenced data.
   */
  protected CachedData cachedDereferencedData_;
  
  /**
   * A NodeSetData implementation that replaces the DOMSubTreeData
   * implementation of the JSR 105 reference implementation. It determines
   * the root node of the subtree and returns our own Traverser as iterator.
   */
  protected static class SubTreeNodeSetFix implements NodeSetData {

    /**
     * The Class instance of the classname DOM_SUB_TREE_DATA. If it is found, we
     * can use it for fetching the root node.
     */
    private static final Class domSubTreeData_class;

    /**
     * The Method instance of the "getRoot" method in the class
     * DOM_SUB_TREE_DATA. If we ever run into a situation, that DOMSubTreeData
     * instances are our dereferenced data, we have to use this method for
     * getting the root node. If null, scan through the Elements.
     */
    private static final Method get_Root;

    static {
      // The class is optional; if it cannot be loaded, or has no getRoot method, both fields stay
      // null and the constructor scans the node set instead.
      Class _domSubTreeData_class = null;
      try {
        _domSubTreeData_class = XSecProvider
          .classForName(DOM_SUB_TREE_DATA);
      } catch (ClassNotFoundException cnf) {
        // ignore
      }
      domSubTreeData_class = _domSubTreeData_class;

      Method getRoot = null;
      if (domSubTreeData_class != null) {
        try {
          // A null parameter-types argument asks for the method with no parameters.
          getRoot = domSubTreeData_class.getMethod("getRoot", null);
        } catch (LinkageError le) {
          // just ignore
        } catch (NoSuchMethodException ne) {
          // just ignore
        }
      }
      get_Root = getRoot;
    }

    /**
     * The root element
     */
    private final Node root_;

    /**
     * Traverser shall include comments.
     */
    private final boolean withComents_;

    /**
     * initialize the subclass.
     * @param subTreeNodeSet the actual delivered incompatible implementation
     *          instance.
     * @param withComments include comments ?
     */
    protected SubTreeNodeSetFix(NodeSetData subTreeNodeSet, 
        boolean withComments) {

      withComents_ = withComments;
      Node root = null;
      // Reflection is used only when the instance actually is of the loaded class.
      if (domSubTreeData_class != null && get_Root != null
          && domSubTreeData_class.isAssignableFrom(
              subTreeNodeSet.getClass())) {
        // On reflection failure the trace is printed and root_ stays null, and that null is what
        // the Traverser receives.
        try {
          root = (Node) get_Root.invoke(subTreeNodeSet, null);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      } else {
        // if we don't have this method, scan their Iterator for the 1st element.
        Iterator iter = subTreeNodeSet.iterator();
        while (iter.hasNext()) {
          Node n = (Node) iter.next();
          if (n.getNodeType() == Node.ELEMENT_NODE) {
            root = n;
            break;
          }
        }
      }
      root_ = root;
    }

    /** {@inheritDoc} */
    public Iterator iterator() {

      // Each call starts a new Traverser, so the set can be iterated more than once.
      return new Traverser(root_, withComents_, true);
    }
  }

  /**
   * Creation of empty instance (used for unmarshaling).
   * 
   * @param node the node to unmarshal from
   */
  protected ReferenceType(Node node) {

    super(node);
  }

  /**
   * Creates a <code>ReferenceType</code> from a existing <code>URI</code> and
   * <code>type</code>.
   * 
   * @param uri the URI.
   * @param type the JCA type.
   */
  protected ReferenceType(String uri, String type) {

    super(uri, type);
  }

  /**
   * Creates a <code>ReferenceType</code> from existing transforms.
   * 
   * @param uri the URI.
   * @param transforms the transforms to add.
   * @param type the JCA type.
   * @param id the ID, if existing.
   */
  protected ReferenceType(String uri, 
      TransformsType transforms, String type, String id) {

    this(uri, type);
    this.transforms_ = transforms;
    this.id_ = id;
  }

  /**
   * Creates a <code>ReferenceType</code> from a list of transforms.
   * 
   * @param uri the URI.
   * @param transforms the transforms to add.
   * @param type the JCA type.
   * @param id the ID, if existing.
   */
  protected ReferenceType(String uri, List transforms, 
      String type, String id) {

    super(uri, type);
    // A null or empty list creates no Transforms element, and getTransforms then returns a new
    // empty list.
    if (transforms != null && !transforms.isEmpty()) {
      this.transforms_ = new TransformsImpl(transforms);
    }
    this.id_ = id;
  }

  /**
   * Creates a <code>ReferenceType</code> from already dereferenced data. The
   * input data might have applied transforms.
   * 
   * @param set the dereferenced data.
   * @param alreadyAppliedTransforms the list of applied transform elements.
   * @param uri the uri
   * @param moreTransforms additionally specified transforms.
   * @param type resource type
   * @param id the Id attribute.
   */
  protected ReferenceType(String uri, List alreadyAppliedTransforms,
      Data set, List moreTransforms, String type, String id) {

    super(uri, type);
    // A Transforms element is created when either list has entries; both lists are passed on.
    if ( (alreadyAppliedTransforms != null 
        && !alreadyAppliedTransforms.isEmpty())
        || (moreTransforms != null && !moreTransforms.isEmpty()) ) {
      transforms_ = new TransformsImpl(alreadyAppliedTransforms, 
          moreTransforms);
    }
    result_ = set;
    this.id_ = id;
  }
  
  /**
   * The local name for this class.
   * 
   * @return the name
   */
  public String getLocalName() {

    return "Reference";
  }

  /**
   * {@inheritDoc}
   */
  public List getTransforms() {

    // Without transforms, a fresh list is returned each time, so changes to it are not kept.
    return transforms_ != null
        ? transforms_.getTransforms()
        : new ArrayList();
  }

  /**
   * {@inheritDoc}
   */
  public String getId() {

    return id_;
  }

  /**
   * Returns the cached dereferenced data - if there are any.
   * @return the dereferenced data (cached), or null.
   */
  public Data getDereferencedData() {
    
    return cachedDereferencedData_ == null 
      ? null : cachedDereferencedData_.getCachedData();
  }
  
  /**
   * Return the 'derefenced' data of the reference, but don't apply any 
   * transform.
   * 
   * @param context the crypto context.
   * @return the dereferenced data.
   * @throws URIReferenceException errors while dereferencing.
   * @throws TransformException errors during transform application.
   */
  public Data dereferenceButDontTransform(XMLCryptoContext context)
      throws URIReferenceException, 
      TransformException {

    // Only a Boolean value enables caching; anything else, including null, disables it.
    Object propCache = context
        .getProperty("javax.xml.crypto.dsig.cacheReference");
    boolean cache;
    if (propCache instanceof Boolean) {
      cache = ((Boolean) propCache).booleanValue();
    } else {
      cache = false;
    }

    Object propFixSubTreeNodeSet = context
    .getProperty("iaik.xml.crypto.fixSubTreeNodeSet");
    
    Data result;
    // Supplied result data is used in place of dereferencing the URI.
    if (result_ != null) {
      if (cache) {
        if (cachedDereferencedData_ == null) {
          cachedDereferencedData_ = new CachedData(result_);
          result = cachedDereferencedData_.getOutput();
        } else {
          result = cachedDereferencedData_.getCachedData();
        }
      } else {
        result = result_;
      }
    } else {
      // Without a dereferencer in the context, the library's own URIDereferencerImpl is used.
      URIDereferencer dereferencer = context.getURIDereferencer() != null ? context
          .getURIDereferencer() : new URIDereferencerImpl();
      Data dereferencedData = dereferencer.dereference(this, context);
      
      // The subtree fix applies only to node sets and only when the property is set. With Boolean
      // true, the data's class name must occur in DOM_SUB_TREE_DATA. With a String, it must occur
      // in the property text; for example, the property "a.B c.D" matches class c.D.
      if (propFixSubTreeNodeSet != null 
          && dereferencedData instanceof NodeSetData) {
              
        // replace incompatible subtree node set implementations
        if (propFixSubTreeNodeSet instanceof Boolean) {
          if (((Boolean) propFixSubTreeNodeSet).booleanValue()) {
            // use fix for class filename here ...
            if (DOM_SUB_TREE_DATA
                .indexOf(dereferencedData.getClass().getName()) != -1) {
              // Comments are kept only for same-document full XPointer URIs.
              dereferencedData = new SubTreeNodeSetFix((NodeSetData) dereferencedData, 
                  URIDereferencerImpl.isSameDocumentFullXPointer(getURI()));
            }
          }
        } else if (propFixSubTreeNodeSet instanceof String) {
          if (propFixSubTreeNodeSet.toString()
              .indexOf(dereferencedData.getClass().getName()) != -1) {
            dereferencedData = new SubTreeNodeSetFix((NodeSetData) dereferencedData, 
                URIDereferencerImpl.isSameDocumentFullXPointer(getURI()));
            
          }
        }
      }
      if (cache) {
        cachedDereferencedData_ = new CachedData(dereferencedData);
        result = cachedDereferencedData_.getOutput();
      } else {
        result = dereferencedData;
      }
    }
    // Debug.data returns the data to pass on, so result is replaced by it.
    OutputStream debugStream = Debug.getOutputStreamFrom(context);

    if (debugStream != null) {
      OutputStreamWriter debug = new OutputStreamWriter(debugStream);

      try {
        debug.write("\nDereferenced Data:\n");
        debug.flush();
        // Debug ...
        result = Debug.data(result, debugStream);
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. "
            + e.getMessage());
      }
    }

    return result;
  }

  /**
   * Return the 'derefenced' data of the reference with the transforms applied.
   * 
   * @param context the crypto context.
   * @return the dereferenced data.
   * @throws URIReferenceException errors while dereferencing.
   * @throws TransformException errors during transform application.
   */
  public Data dereference(XMLCryptoContext context)
      throws URIReferenceException, 
      TransformException {

    Data result = dereferenceButDontTransform(context);
    // Transforms run on the already dereferenced, possibly cached, data.
    if (transforms_ != null)
      result = transforms_.applyTransforms(context, result);

    return result;
  }

  /**
   * This will dereference the data and apply the inherited transforms on it. The
   * transforms can either retrieve a NodeSetData or a OctetStreamData result.
   * This method will return the final OctetStreamData input resp. the
   * OctetStream representation of a mixed data result in a Canonical XML form.
   * 
   * @param context the crypto context
   * @return an input stream, which referres to the dereferenced and
   *         canonicalized data.
   * @throws NoSuchAlgorithmException if no canonicalization methed is
   *           available.
   * @throws URIReferenceException errors while dereferencing.
   * @throws TransformException errors during canonicalization.
   */
  public InputStream dereferenceAndCanonicalize(XMLCryptoContext context)
      throws NoSuchAlgorithmException, 
      URIReferenceException, 
      TransformException {

    Object propCache = context
        .getProperty("javax.xml.crypto.dsig.cacheReference");
    boolean cache;
    if (propCache instanceof Boolean) {
      cache = ((Boolean) propCache).booleanValue();
    } else {
      cache = false;
    }

    Data result = dereference(context);

    // Apply canonicalization if required ...
    if (!(result instanceof OctetStreamData)) {

      TransformService canon = null;

      // A configured delegation provider is required to exist; an unknown provider is reported as
      // NoSuchAlgorithmException.
      String provName = XSecProvider
          .getDelegationProvider("TransformService."
              + "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
      if (provName != null) {
        try {
          canon = TransformService.getInstance(
              "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
              "DOM", provName);
        } catch (NoSuchProviderException exc) {
          throw new NoSuchAlgorithmException(
              "Delegation to non existing provider: "
                  + exc.getMessage());
        }
      } else {
        canon = TransformService.getInstance(
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM");
      }

      result = canon.transform(result, context);
    }

    // And now, create an stream from the result ...
    InputStream digestInput = ((OctetStreamData) result)
        .getOctetStream();

    // Caching wraps the stream so that getDigestInputStream can replay the digested bytes
    // afterwards.
    if (cache) {
      cachedDigestInput_ = new CachedInputStream(digestInput);
      return cachedDigestInput_;
    }
    return digestInput;
  }

  /**
   * Marshal the ID (if any).
   * @param context the marshaling context.
   * @param parent the parent element to marshal.
   * @return the Id attribute node.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, 
      Element parent) {

    Attr idAttribute = super.marshalIDAttribute(context, 
        parent);
    // The attribute is created without a namespace under the name Id; a null id produces no
    // attribute.
    if (id_ != null) {
      idAttribute = parent.getOwnerDocument().createAttributeNS("", 
          "Id");
      idAttribute.setValue(id_);
      return idAttribute;
    } else {
      return null;
    }
  }

  /**
   * Unmarshal the Id attribute.
   * @param namedNodeMap the attributes to unmarshal from.
   * @param context the marshaling context.
   * @throws MarshalException on errors.
   */
  protected void unmarshalAttributes(
      NamedNodeMap namedNodeMap, DOMCryptoContext context)
      throws MarshalException {

    super.unmarshalAttributes(namedNodeMap, context);
    id_ = unmarshalIDAttribute(namedNodeMap, context, 
        "Id");
  }

  /**
   * Returns the child structures (currently only a single transforms element).
   * @return the child strutures.
   */
  protected List getChildStructures() {

    List childStructures = super.getChildStructures();
    if (transforms_ != null)
      childStructures.add(transforms_);
    return childStructures;
  }

  /**
   * Stores the specified unmarshaled child structure.
   * @param childStructure the child structure.
   * @throws MarshalException on errors.
   */
  protected void putChildStructure(DOMStructure childStructure)
      throws MarshalException {

    super.putChildStructure(childStructure);
    // Only TransformsImpl children are kept as the transforms.
    if (childStructure instanceof TransformsImpl) {
      transforms_ = (TransformsImpl) childStructure;
    }
  }
}
