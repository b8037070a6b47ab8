package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CarriedKeyName of the EncryptedKey element.
 */
public class CarriedKeyNameImpl extends XencDOMStructure {

  /**
   * The value of the CarriedKeyName element.
   */
  protected String carriedKeyName_;

  /**
   * Creates a CarriedKeyNameImpl from the given node.
   */
  public CarriedKeyNameImpl(DOMCryptoContext cryptoContext, Node node) throws MarshalException {
    // A call to super must come first, so the null check on the context can only run after the
    // node is handed to the base class.
    super(node);
    if (cryptoContext == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(cryptoContext);
    // unmarshal fills carriedKeyName_ through unmarshalElement. If it is still null afterwards,
    // the element had no usable content and is rejected.
    if (carriedKeyName_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a  CarriedKeyNameImpl from the given value.
   * 
   * @param carriedKeyName The value of the CarriedKeyname element.
   */
  public CarriedKeyNameImpl(String carriedKeyName) {
    if (carriedKeyName == null) {
      throw new NullPointerException("Argument 'carriedKeyName' must not be null.");
    }
    this.carriedKeyName_ = carriedKeyName;
  }

  public String getName() {
    return carriedKeyName_;
  }

  public String getLocalName() {
    return "CarriedKeyName";
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#marshalElement(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Node, org.w3c.dom.Node)
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node childAfter) throws MarshalException {
    Element element = super.marshalElement(context, parent, childAfter);
    // The name is written as the element's text content, which is the same text unmarshalElement
    // reads back.
    DOMUtils.addTextToElement(element, carriedKeyName_);
    return element;
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Element)
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    // The text of all child nodes is read as one string.
    carriedKeyName_ = DOMUtils.getAllTextFromChildren(element);
  }

}
