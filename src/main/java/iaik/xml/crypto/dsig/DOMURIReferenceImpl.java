package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class represents a dereferenceable URI, with an optional type. This
 * class abstracts the <code>URI</code> and <code>Type</code> attributes.
 */
public abstract class DOMURIReferenceImpl extends DOMStructure implements DOMURIReference {

  /**
   * The URI that identifies the data to be digested.
   */
  protected URI uri_;

  /**
   * The type of the data object, as a URI.
   */
  protected String type_;

  /**
   * Creates a new JCPCXMLSecurity DOMURIReferenceImpl. Associates this
   * DOMStructure with the specified DOM Node.
   * 
   * @param node
   *          the DOM Node with which to associate this DOMStructure
   */
  protected DOMURIReferenceImpl(Node node) {
    super(node);
  }

  /**
   * Creates a new JCPCXMLSecurity DOMURIReferenceImpl with the specified URI
   * and type.
   * 
   * @param uri
   *          the URI (may be null)
   * @param type
   *          the type (may be null)
   * @throws IllegalArgumentException
   *           if <code>uri</code> has an illegal syntax
   */
  protected DOMURIReferenceImpl(String uri, String type) {
    // A null uri is allowed: uri_ stays null, getURI returns null, and no URI attribute is
    // written.
    if (uri != null) {
      try {
        uri_ = new URI(uri);
      } catch (URIException e) {
        // A syntax error is unchecked here. When unmarshaling, the same error becomes a
        // MarshalException.
        throw new IllegalArgumentException("URI '" + uri + "' is not RFC 2396 compliant. " + e.getMessage());
      }
    }
    type_ = type;
  }

  // javadoc inherited from interface DOMURIReference

  public String getURI() {
    return uri_ != null ? uri_.toString() : null;
  }

  // javadoc inherited from interface DOMURIReference

  public String getType() {
    return type_;
  }
  
  // javadoc inherited from interface DOMURIReference
  
  public Node getHere() {
    return super.getHere();
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element parent) throws MarshalException {
    super.marshalAttributes(context, parent);
    Document doc = DOMUtils.getOwnerDocument(parent);
    Attr uri_Attribute, type_Attribute;

    if (uri_ != null) {
      // Both attributes are created without a namespace, matching the null-namespace lookup in
      // unmarshalAttributes.
      uri_Attribute = doc.createAttributeNS("", "URI");
      uri_Attribute.setValue(uri_.toString());
      parent.setAttributeNodeNS(uri_Attribute);
    }

    if (type_ != null) {
      type_Attribute = doc.createAttributeNS("", "Type");
      type_Attribute.setValue(type_);
      parent.setAttributeNodeNS(type_Attribute);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
   *      javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // A missing URI or Type attribute leaves the field unchanged and does not raise an error.
    Attr uri_Attribute = (Attr) attributes.getNamedItemNS(null, "URI");
    if (uri_Attribute != null) {
      String uri = uri_Attribute.getValue();
      try {
        uri_ = new URI(uri);
      } catch (URIException e) {
        throw new MarshalException("URI '" + uri + "' is not RFC 2396 compliant.", e);
      }
    }

    Attr type_Attribute = (Attr) attributes.getNamedItemNS(null, "Type");
    if (type_Attribute != null) {
      type_ = type_Attribute.getValue();
    }
  }
}
