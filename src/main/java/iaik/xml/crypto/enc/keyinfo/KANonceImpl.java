package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the KA-Nonce element. Its content is a byte array
 * which is marshaled to and unmarshaled from the element's text content.
 */
public class KANonceImpl
    extends XencDOMStructure {
  
  
  /** the content of the KA-Nonce element */
  protected byte[] value_;
  

  /**
   * Constructs a new KANonceImpl from the given Node and CryptoContext. This
   * ctor is e.g. called during unmarshalling.
   * 
   * @param cryptoContext
   *          the CryptoContext used for unmarshalling.
   * @param node
   *          The node from which to construct the KANonceImpl.
   * 
   * @throws MarshalException
   *           if the content of the element is not complete or cannot be
   *           parsed.
   * @throws NullPointerException
   *           if argument <code>cryptoContext</code> is <code>null</code>.
   */
  public KANonceImpl(DOMCryptoContext cryptoContext, Node node)
      throws MarshalException {
    
    // The superclass constructor has to run first, so the context check comes after it and a null
    // context is only rejected once the node has been handed over.
    super(node);

    if (cryptoContext == null) {
      throw new NullPointerException(
          "Argument 'context' must not be null");
    }

    // value_ is only set by unmarshalElement or the byte array constructor, so a null here means
    // unmarshalling produced no content.
    unmarshal(cryptoContext);

    if (value_ == null) {
      throw new MarshalException("The content of element '" + node
          + "' is not complete.");
    }

  }


  /**
   * Constructs a new KANonceImpl with the given value.
   * 
   * @param value
   *          the value of the KA-Nonce.
   * 
   * @throws NullPointerException
   *           if argument <code>value</code> is <code>null</code>.
   */
  public KANonceImpl(byte[] value) {

    if (value == null) {
      throw new NullPointerException(
          "The argument 'value' must not be null.");
    }

    // The array is stored as given, not copied, so later changes by the caller show up in this
    // nonce.
    value_ = value;

  }

  
  /**
   * Returns the local name of the KA-Nonce element.
   * 
   * @return "KA-Nonce"
   */
  public String getLocalName() {
    return "KA-Nonce";
  }


  /**
   * @return the value.
   *         <p>
   *         Note that the byte array is copied.
   *         </p>
   */
  public byte[] getValue() {
    try {
      // Returning a clone keeps callers from altering the stored nonce through the result.
      return (byte[])value_.clone();
    }
    catch (Throwable ex) {
      // Anything thrown while copying is passed on unchanged rather than wrapped.
      throw rethrow(ex);
    }
  }

  
  /**
   * Marshals the content of this KANonceImpl to the given XML Node
   * represenetd by Node.
   * 
   * @param context
   *          the DOMCryptoContext used to marshal this KA-Nonce.
   * @param parent
   *          the XML element to which should be marshaled.
   * @param nextSibling
   *          the next sibling this content should be marshaled before.
   * 
   * @throws MarshalException
   *           is thrown if the marshaling fails.
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent,
      Node nextSibling) throws MarshalException {

    Element elem = super.marshalElement(context, parent, nextSibling);
    addBytesToElement(elem, value_, context);

    return elem;

  }


  /**
   * Unmarshals the attributes and content for this KA-Nonce.
   * 
   * @param context
   *          the DOMCryptoContext used to marshal this KA-Nonce.
   * @param elem
   *          the XML element this KANonceImpl is parsed from.
   * 
   * @throws MarshalException
   *           is thrown if the unmarshaling of the attributes or of the
   *           content fails.
   */
  protected void unmarshalElement(DOMCryptoContext context, Element elem)
      throws MarshalException {

    super.unmarshalElement(context, elem);

    try {
      value_ = getBytesFromElement(elem);
    }
    catch (NumberFormatException ex) {
      // Decoding problems with the text content are reported as the checked MarshalException, with
      // the original exception kept as cause.
      throw new MarshalException("Failed to parse KA-Nonce value.", ex);
    }

  }


  /*
   * Rethrows the given throwable without having to declare it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(
      Throwable ex) throws T {
    // The cast to T is unchecked and erased, so the throwable is thrown as it is. The
    // RuntimeException return type only lets callers write "throw rethrow(ex)" so the compiler
    // sees the branch end.
    throw (T) ex;
  }

}
