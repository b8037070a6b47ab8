package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the DigestValue element.
 */
public class DigestValueImpl extends XmldsigDOMStructure {

  /**
   * The digest value.
   */
  protected byte[] value_;

  /**
   * Empty value; it is set later through appendValue.
   */
  public DigestValueImpl() {
  }

  /**
   * Creates a new JCPCXMLSecurity DigestValueImpl object. Creates a new
   * DigestValue with the specified value.
   * 
   * @param value
   *          the value (cannot be <code>null</code>)
   * @throws NullPointerException
   *           if <code>value</code> is <code>null</code>
   */
  public DigestValueImpl(byte[] value) {
    // The value is copied, so later changes to the caller's array do not affect it. A null value
    // throws NullPointerException here.
    value_ = new byte[value.length];
    System.arraycopy(value, 0, value_, 0, value.length);
  }

  /**
   * Creates a DigestValue from the specified <code>dsig:DigestValue</code>
   * element.
   * 
   * @param context
   *          the context containing the current signature.
   * @param node
   *          a dsig:DigestValue element containing the value in text
   * @throws MarshalException
   *           if the generating the digest value from the Node fails
   */
  public DigestValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(context);
  }

  /**
   * Returns the digest value.
   * 
   * @return the digest value.
   */
  public byte[] getDigestValue() {
    // A clone is returned so callers cannot change the stored digest.
    return value_ != null ? (byte[]) value_.clone() : null;
  }

  public String getLocalName() {
    return "DigestValue";
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);

    if (value_ != null) {
      /* if value_ has been filled beforehand marshal it. */
      addBytesToElement(element, value_, context);
    }

    return element;
  }

  public void appendValue(DOMCryptoContext context, byte[] value) throws MarshalException {
    // the element itself must have been marshaled already
    if (state_ < STATE_MARSHALED) {
      throw new MarshalException("Element hasn't been marshaled yet.");
    }

    // A value can be appended only once, and a value set by the constructor counts as appended.
    if (value_ != null) {
      throw new MarshalException("Digest value has already been appended.");
    }

    // Unlike the constructor, this stores the caller's array without copying it.
    value_ = value;
    // write value into the DigestValue element
    addBytesToElement((Element) getNode(), value, context);
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    value_ = getBytesFromElement(element);
  }
}
