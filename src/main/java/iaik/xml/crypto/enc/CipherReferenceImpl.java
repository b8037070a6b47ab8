package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.enc.CipherReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The <code>CipherReferenceImpl</code> class provides access to the <code>CipherReference</code>
 * element of the XML Encryption namespace. The local name of that class is the same as the underlying
 * XML element.
 */
public class CipherReferenceImpl extends ReferenceType implements CipherReference, DOMURIReference {

  /**
   * Creates a CipherReferenceImpl from the given node.
   */
  public CipherReferenceImpl(DOMCryptoContext cryptoContext, Node node) throws MarshalException {
    // unmarshal reads the URI attribute. If the attribute is missing, uri_ stays null and the
    // element is rejected.
    super(node);
    if (cryptoContext == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(cryptoContext);
    if (uri_ == null){
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    } 
  }

  /**
   * Creates a CipherReferenceImpl.
   * 
   * @param uri The <code>uri</code> attribute.
   * @param transforms A list of Transform elements.
   */
  public CipherReferenceImpl(String uri, List transforms, String type, String id) {
    // This constructor accepts a null uri. Only the two-argument constructor rejects it.
    super(uri, type);
    // A null or empty list produces no Transforms child at all.
    if (transforms != null && !transforms.isEmpty()) {
      transforms_ = new TransformsImpl(transforms);
    }
    this.id_ = id;
  }

  /**
   * Creates a CipherReferenceImpl.
   * 
   * @param uri The <code>uri</code> attribute.
   * @param transforms A list of Transform elements.
   * @throws NullPointerException If <code>uri</code> is <code>null</code>.
   */
  public CipherReferenceImpl(String uri, List transforms) {
    // this(...) must come first, so the null check on uri runs only after the object is built.
    this(uri, transforms, null, null);

    if (uri == null) {
      throw new NullPointerException("The argument 'uri' must not be null.");
    }
  }

  public List getTransforms() {
    // Returns an empty list rather than null when there are no transforms.
    return transforms_ != null ? transforms_.getTransforms() : Collections.EMPTY_LIST;
  }

  public String getURI() {
    return uri_.toString();
  }

  public String getType() {
    return type_;
  }

  public String getLocalName() {
    return "CipherReference";
  }

  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof TransformsImpl) {
      this.transforms_ = (TransformsImpl) childStructure;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    Document ownerDoc = DOMUtils.getOwnerDocument(element);
    if (uri_ != null) {
      // The attribute is created without a namespace. unmarshalAttributes looks it up the same
      // way, by local name with no namespace.
      Attr attribute = ownerDoc.createAttributeNS("", "URI");
      attribute.setValue(uri_.toString());
      element.setAttributeNodeNS(attribute);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
   *      javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr attribute = (Attr) attributes.getNamedItemNS(null, "URI");
    // A missing attribute is not an error here. The node constructor reports it afterwards.
    if (attribute != null) {
      String uriString = attribute.getValue();
      try {
        uri_ = new URI(uriString);
      }
      catch (URIException e) {
        // A URI string that fails to parse becomes a MarshalException that quotes the rejected
        // string.
        throw new MarshalException("The URI '" + uriString + "' is not RFC 2396 compliant. " + e.getMessage());
      }
    }
  }

}
