/*
 * Implements an XML Signature on top of a DOM tree, either read from an existing Signature element
 * or built from a SignedInfo, optional KeyInfo and Objects and then marshaled. Signing marshals
 * the element if needed and computes Manifest references inside the Objects, then the SignedInfo
 * references. It then selects a key through the context's KeySelector and writes the
 * SignatureValue text. Validation checks the SignedInfo references and then the signature value,
 * caching the outcome in valid_ and validated_. The inner SignatureValueImpl holds the raw
 * signature bytes and calls back into the outer signature for key selection and verification.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.Utils;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSignatureImpl extends XmldsigDOMStructure
                              implements XMLSignature
{
  protected String id_;
  protected SignedInfoImpl		signedInfo_;
  protected SignatureValueImpl	signatureValue_;
  protected KeyInfo				keyInfo_;
  protected List				objects_;
  /**
   * Holds the result of the most recent selectKey call; it is shared by signing and validation and
   * exposed through getKeySelectorResult.
   */
  protected KeySelectorResult	keySelectorResult_;
  protected byte[] calculatedSignatureValue_;

  /**
   * Starts true and is only lowered, so it means valid only once validated_ is set by
   * validateCore.
   */
  protected boolean valid_ = true;
  protected boolean validated_ = false;

  /**
   * State that sign and unmarshal set after completing; sign compares state_ against the inherited
   * STATE_MARSHALED to decide whether to marshal first.
   */
  public final static int STATE_SIGNED = 4;

  protected XMLSignatureImpl(Node node)
      throws MarshalException
  {
    super(node);
  }

  /**
   * Reads an existing Signature element: the objects list must exist before unmarshal, because
   * putChildStructure appends Object children to it.
   */
  public XMLSignatureImpl(DOMCryptoContext context, Node node)
      throws MarshalException
  {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    objects_ = new ArrayList();
    unmarshal(context);

    // A Signature without SignedInfo or SignatureValue is rejected here rather than failing later
    // during validation.
    if (signedInfo_ == null || signatureValue_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public XMLSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo, List objects, String id, String signatureValueId)
  {
    if (signedInfo == null) {
      throw new NullPointerException("Argument 'signedInfo' must not be null.");
    }
    signedInfo_ = signedInfo;
    keyInfo_ = keyInfo;
    // The given objects are copied through Utils.copyList, which is told to expect XMLObjectImpl
    // elements.
    objects_ = Utils.copyList(objects, XMLObjectImpl.class, "objects", true, true);
    id_ = id;

    // The SignatureValue starts without bytes; sign fills it later through appendValue once the
    // element has been marshaled.
    signatureValue_ = new SignatureValueImpl(signatureValueId);
  }

  public String getLocalName()
  {
    return "Signature";
  }


  // javadoc inherited
  public KeyInfo getKeyInfo()
  {
    return keyInfo_;
  }


  // javadoc inherited
  public SignedInfo getSignedInfo()
  {
    return signedInfo_;
  }


  // javadoc inherited
  public List getObjects()
  {
    // Returns a read-only view, so callers cannot add or remove Objects behind this signature's
    // back.
    return Collections.unmodifiableList(objects_);
  }


  // javadoc inherited
  public String getId()
  {
    return id_;
  }


  // javadoc inherited
  public SignatureValue getSignatureValue()
  {
    return signatureValue_;
  }


  /**
   * Shared by signing (Purpose.SIGN) and validation (Purpose.VERIFY); the selector receives the
   * KeyInfo, which may be null, and the SignatureMethod of the SignedInfo.
   */
  protected void selectKey(XMLCryptoContext context, KeySelector.Purpose purpose)
      throws XMLSignatureException, KeySelectorException
  {
    KeySelector keySelector = context.getKeySelector();
    if (keySelector == null) {
      throw new XMLSignatureException("Failed to select key. No KeySelector provided in XMLCryptoContext.");
    }
    keySelectorResult_ = keySelector.select(keyInfo_, purpose, signedInfo_.getSignatureMethod(), context);
    if (keySelectorResult_ == null) {
      String message = "KeySelector returned 'null'.";
      // For a KeySelectorImpl, a non-empty fail reason replaces the generic message, so the
      // exception explains why no key was found.
      if (keySelector instanceof KeySelectorImpl) {
        KeySelectorImpl iak = (KeySelectorImpl) keySelector;
        String fail = iak.getFailReason();
        if (fail != null && !fail.equals("")) {
          message = fail;
        }
      }
      throw new XMLSignatureException("Failed to select key: " + message);
    }
  }

  public KeySelectorResult getKeySelectorResult()
  {
    return keySelectorResult_;
  }


  /**
   * Children are listed as SignedInfo, SignatureValue, KeyInfo, then all Objects, the order the
   * XML Signature schema requires, and absent parts are skipped.
   */
  protected List getChildStructures()
  {
    List childStructures = super.getChildStructures();
    if (signedInfo_ != null) {
      childStructures.add(signedInfo_);
    }
    if (signatureValue_ != null) {
      childStructures.add(signatureValue_);
    }
    if (keyInfo_ != null) {
      childStructures.add(keyInfo_);
    }
    if (!objects_.isEmpty()) {
      childStructures.addAll(objects_);
    }
    return childStructures;
  }


  /**
   * Dispatches each unmarshaled child to its field by interface; Object children are appended in
   * document order, other kinds only reach the superclass.
   */
  protected void putChildStructure(DOMStructure childStructure)
      throws MarshalException
  {
    super.putChildStructure(childStructure);
    if (childStructure instanceof SignedInfo)
    {
      signedInfo_ = (SignedInfoImpl) childStructure;
    } else if (childStructure instanceof SignatureValue)
    {
      signatureValue_ = (SignatureValueImpl) childStructure;
    } else if (childStructure instanceof KeyInfo)
    {
      keyInfo_ = (KeyInfo) childStructure;
    } else if (childStructure instanceof XMLObject)
    {
      objects_.add(childStructure);
    }
  }


  protected void marshalAttributes(DOMCryptoContext context, Element parent)
    throws MarshalException
  {
    // The xsi:schemaLocation attribute is added only when at least one of the two schema-instance
    // properties is a non-empty String.
    super.marshalAttributes(context, parent);
    Document doc = DOMUtils.getOwnerDocument(parent);
    String xsi = null;

    String xmldsigSchemaInstance = null;
    String xadesSchemaInstance = null;
    try {
      // A property that is not a String raises ClassCastException, which is swallowed; that
      // property and any lookup after it stay null.
      xmldsigSchemaInstance = (String) context.getProperty("iaik.xml.crypto.dsig.schema-instance");
      xadesSchemaInstance = (String) context.getProperty("iaik.xml.crypto.xades.schema-instance");
    } catch (ClassCastException ex) {}
    if (xmldsigSchemaInstance != null && xmldsigSchemaInstance.length() > 0 || xadesSchemaInstance != null && xadesSchemaInstance.length() > 0) {
      String xsiUri = "http://www.w3.org/2001/XMLSchema-instance";
      // An existing prefix for the XML Schema instance namespace is reused; otherwise "xsi" is
      // registered in the context so later lookups agree.
      xsi = context.getNamespacePrefix(xsiUri, null);

      if (xsi == null || xsi.length() < 1) {
        context.putNamespacePrefix(xsiUri, "xsi");
        xsi = "xsi";
      }
      DOMUtils.createNSDeclAttribute(context, parent, xsiUri);

      Attr xsiAttr = doc.createAttributeNS(xsiUri, xsi + ":schemaLocation");
      // Builds space-separated namespace/location pairs; with only the xmldsig property set to
      // "a.xsd" the value is the xmldsig namespace, a space and "a.xsd", and a XAdES pair is
      // appended after one more space when its property is set too.
      String schemaInstance = xmldsigSchemaInstance != null ? XMLSignature.XMLNS + " " + xmldsigSchemaInstance : "";
      schemaInstance += (schemaInstance.length() > 0) ? " " : "";
      schemaInstance += xadesSchemaInstance != null ? "http://uri.etsi.org/01903/v1.3.2# " + xadesSchemaInstance : "";
      xsiAttr.setValue(schemaInstance);
      parent.setAttributeNodeNS(xsiAttr);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent)
  {
    // The superclass result is discarded: an unqualified Id attribute is returned when id_ is set,
    // otherwise null.
    Attr idAttribute = super.marshalIDAttribute(context, parent);
    if (id_ != null) {
	  idAttribute = parent.getOwnerDocument().createAttributeNS("", "Id");
	  idAttribute.setValue(id_);
	  return idAttribute;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException
  {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }


  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException
  {
    // Defaults are filled in before marshaling and unmarshaling so properties read later, such as
    // the schema-instance ones, have values.
    assureDefaults(context);
    return super.marshal(context, parent, nextSibling);
  }


  public void unmarshal(DOMCryptoContext context)
      throws MarshalException
  {
    assureDefaults(context);
    super.unmarshal(context);
    // A signature read from XML already carries a value, so it is marked signed straight away.
    state_ = STATE_SIGNED;
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException
  {
    if (nodes == null) {
      return;
    }

    // Only element children are processed; text and comment nodes are skipped.
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      Node childNode = nodes.item(i);
      if (childNode.getNodeType() == Node.ELEMENT_NODE) {
        // SignatureValue is built directly as this inner class instead of through getInstance;
        // elements for which getInstance returns null are ignored.
        if (childNode.getLocalName().equals("SignatureValue")) {
          signatureValue_ = new SignatureValueImpl(context, childNode);
        } else {
          DOMStructure childStructure = getInstance(childNode, context);

          if (childStructure != null) {
            putChildStructure(childStructure);
          }
        }
      }
    }
  }


  public void sign(XMLSignContext signContext)
      throws MarshalException, XMLSignatureException
  {
    // The context must be a DOMSignContext; any other XMLSignContext fails here with
    // ClassCastException.
    DOMSignContext context = (DOMSignContext) signContext;

    Object prop = context.getProperty(iaik.xml.crypto.dom.DOMCryptoContext.SIGN_OVER);
    // With the sign-over property set to TRUE, an already marshaled signature is cleared so it is
    // marshaled again and re-signed.
    if (Boolean.TRUE.equals(prop) && state_ >= STATE_MARSHALED) {
      clearMarshalling();
    }

    if (state_ < STATE_MARSHALED) {
      marshal(context, context.getParent(), context.getNextSibling());
    }

    // Namespace declarations are distributed over the signature subtree for the duration of
    // digesting and signing and recorded in the context under the context itself.
    List dstNSDcl = DOMUtils.distributeNSDeclarations((Element) getNode());
    context.put(context, dstNSDcl);   // set/update the distributed namespace declarations in the sign context

    try {
      generateCore(context);
    } finally {
      // Withdrawing in finally restores the DOM even when generation throws; state_ only becomes
      // STATE_SIGNED after success.
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), dstNSDcl);
    }

    state_ = STATE_SIGNED;
  }


  /**
   * Manifest references inside Objects are generated first, because a SignedInfo reference
   * covering such an Object must digest the Manifest with its DigestValues filled in.
   */
  protected void generateCore(DOMCryptoContext context)
      throws XMLSignatureException, MarshalException
  {
    Iterator objects = objects_.iterator();

    while (objects.hasNext()) {
      XMLObject object = (XMLObject) objects.next();
      Iterator structures = object.getContent().iterator();

      while (structures.hasNext()) {
        Object structure = structures.next();

        if (structure instanceof ManifestImpl) {
          ManifestImpl manifestImpl = (ManifestImpl) structure;
          manifestImpl.generateReferences(context);
        }
      }
    }

    signedInfo_.generateReferences(context);
    selectKeyAndGenerateSignature(context);
  }


  protected void selectKeyAndGenerateSignature(DOMCryptoContext context)
      throws XMLSignatureException, MarshalException
  {
    try {
      // KeySelectorException is wrapped so callers see only XMLSignatureException.
      selectKey(context, KeySelector.Purpose.SIGN);
    } catch (KeySelectorException ex) {
      throw new XMLSignatureException("Signature Generation failed. " + ex.getMessage(), ex);
    }

    KeySelectorResult result = keySelectorResult_;
    Key key = result.getKey();
    // A selector result without a key aborts signing before any signature bytes are computed.
    if (key == null) {
      throw new XMLSignatureException("Signature Generation failed. The given KeySelector returned no valid key.");
    }

    calculateAndMarshalSignatureValue(context, key);
  }


  protected void calculateAndMarshalSignatureValue(DOMCryptoContext context, Key key)
      throws XMLSignatureException, MarshalException
  {
    // The value is computed over the SignedInfo with the chosen key and then written into the
    // already marshaled SignatureValue element.
    byte[] value = signedInfo_.calculateSignatureValue(context, key);
    if (Boolean.TRUE.equals(context.getProperty("iaik.xml.crypto.dsig.sign-over")) && context instanceof DOMSignContext) {
      // With sign-over enabled the previous value and the text marshalled from it are cleared;
      // otherwise appendValue would reject a second value.
      signatureValue_.value_ = null;
      signatureValue_.getNode().setTextContent(null);
    }
    signatureValue_.appendValue(context, value);
  }


  public boolean validate(XMLValidateContext validateContext)
      throws XMLSignatureException
  {
    // The outcome is cached: once validateCore has marked this signature validated, later calls
    // return the stored valid_ without recomputing.
    if (!validated_) {
      // Namespace declarations are distributed only while validating and withdrawn in finally, so
      // the DOM is left as it was found even on exceptions.
      List dstNSDcl = DOMUtils.distributeNSDeclarations((Element) getNode());
      try {
        valid_ = validateCore(validateContext);
      } finally {
        DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), dstNSDcl);
      }
    }
    return valid_;
  }


  protected class SignatureValueImpl extends XmldsigDOMStructure
                                  implements SignatureValue
  {
    protected String id_;
    /**
     * The raw signature bytes; null until unmarshaled, passed to the value constructor, or
     * appended after signing.
     */
    protected byte[] value_;

    protected boolean validated_ = false;
    protected boolean valid_ = true;

    public SignatureValueImpl(DOMCryptoContext context, Node node)
        throws MarshalException
    {
      super(node);

      if (context == null) {
        throw new NullPointerException("Argument 'context' must not be null.");
      }

      unmarshal(context);
    }

    public SignatureValueImpl(String id)
    {
      this.id_ = id;
    }

    public SignatureValueImpl(byte[] value, String id)
    {
      this.value_ = value;
      this.id_ = id;
    }

    public String getLocalName()
    {
      return "SignatureValue";
    }

    // javadoc inherited
    public String getId()
    {
      return id_;
    }


    // javadoc inherited
    public byte[] getValue()
    {
      // A copy is returned so callers cannot change the stored signature bytes.
      return value_ != null ? (byte[]) value_.clone() : null;
    }


    // javadoc inherited
    public boolean validate(XMLValidateContext validateContext)
        throws XMLSignatureException
    {
      if (!validated_) {
        List dstNSDcl = DOMUtils.distributeNSDeclarations((Element) getNode());

        try {
          // Uses &=, so once the value has failed, later calls keep reporting false.
          valid_ &= XMLSignatureImpl.this.selectKeyAndValidateSignature(validateContext);
        } finally {
          DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), dstNSDcl);
        }
      }
      return valid_;
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent)
    {
      Attr idAttribute = super.marshalIDAttribute(context, parent);
      if (id_ != null) {
	    idAttribute = parent.getOwnerDocument().createAttributeNS("", "Id");
	    idAttribute.setValue(id_);
	    return idAttribute;
      }
      return null;
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException
    {
      Element el = super.marshalElement(context, parent, nextSibling);
      // Bytes are written while marshaling only if a value is already present, as with the value
      // constructor; otherwise appendValue writes them later.
      if (value_ != null) {
        addBytesToElement(el, value_, context);
      }
      return el;
    }

    /**
     * Requires the element to be marshaled first, since the bytes go into its DOM node, and
     * accepts a value only once unless cleared beforehand.
     */
    public void appendValue(DOMCryptoContext context, byte[] value)
      throws MarshalException
    {
      if (state_ < STATE_MARSHALED) {
        throw new MarshalException("Element hasn't been marshaled yet");
      }

      if (value_ != null) {
        throw new MarshalException("Digest value has already been appended");
      }

      value_ = value;
      addBytesToElement((Element) getNode(), value, context);
    }


    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
        throws MarshalException
    {
      super.unmarshalAttributes(attributes, context);
      id_ = unmarshalIDAttribute(attributes, context, "Id");
    }

    protected void unmarshalElement(DOMCryptoContext context, Element el)
        throws MarshalException
    {
      super.unmarshalElement(context, el);
      // The element's content is decoded back into bytes and stored as the signature value.
      this.value_ = getBytesFromElement(el);
    }
  }


  /**
   * Contexts that are not IAIK DOMCryptoContexts receive the default properties only where they
   * are missing, so values set by the caller are kept.
   */
  protected void assureDefaults(XMLCryptoContext context)
  {
    // Contexts that are not IAIK DOMCryptoContexts get the default properties set if they are
    // missing.
    if (!iaik.xml.crypto.dom.DOMCryptoContext.class.isAssignableFrom(context.getClass())) {
      // no DOM specific context: assure default properties values
      iaik.xml.crypto.dom.DOMCryptoContext.setDefaultsIfNotSet(context);
    }
  }


  /**
   * References are checked before the signature value; because &= on booleans evaluates both
   * sides, the signature value is still checked when a reference fails.
   */
  protected boolean validateCore(XMLValidateContext validateContext)
      throws XMLSignatureException
  {
    if (!validated_) {
      boolean valid = true;

      // A missing SignedInfo or SignatureValue throws instead of returning false.
      if (signedInfo_ == null) {
        throw new XMLSignatureException("Reference Validation failed, SignedInfo element is missing");
      }

      valid &= signedInfo_.validateReferences(validateContext);

      if (signatureValue_ == null) {
        throw new XMLSignatureException("Signature Validation failed, SignatureValue element is missing");
      }

      valid &= selectKeyAndValidateSignature(validateContext);

      valid_ = valid;
      // Marks the outcome as final; validate and validateCore then reuse valid_ without
      // recomputing.
      validated_ = true;
    }
    return valid_;
  }


  protected boolean selectKeyAndValidateSignature(XMLValidateContext validateContext)
      throws XMLSignatureException
  {
    // Skips key selection and verification when the SignatureValue is already flagged validated,
    // returning its stored result.
    if (!signatureValue_.validated_) {
      try {
        selectKey(validateContext, KeySelector.Purpose.VERIFY);
      } catch (KeySelectorException e) {
        throw new XMLSignatureException("Signature Validation failed, ", e);
      }

      if (keySelectorResult_ == null) {
        throw new XMLSignatureException("Signature Validation failed, the given KeySelector returned no valid key");
      }

      // The stored result is only lowered, so one failed verification keeps the value invalid.
      signatureValue_.valid_ &= validateSignatureValue(validateContext, keySelectorResult_.getKey());
    }

    return signatureValue_.valid_;
  }


  protected boolean validateSignatureValue(XMLValidateContext validateContext, Key key)
      throws XMLSignatureException
  {
    // A SignatureValue without bytes yields false rather than an exception; otherwise verification
    // is handed to the SignedInfo with the selected key.
    if (signatureValue_.getValue() != null) {
      return signedInfo_.validateSignatureValue(validateContext, signatureValue_.getValue(), key);
    }
    return false;
  }
}
