package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.CipherValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>CipherValueImpl</code> class provides access to the <code>CipherValue</code> element of
 * the XML Encryption namespace. The local name of that class is the same as the underlying XML
 * element.
 */
public class CipherValueImpl extends XencDOMStructure implements CipherValue {
  /**
   * The value of the CipherValue element.
   */
  byte[] value_;

  /**
   * Creates a CipherValueImpl from the given node.
   */
  public CipherValueImpl(DOMCryptoContext cryptoContext, Node node) throws MarshalException {
    super(node);
    this.value_ = null;
    if (cryptoContext == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(cryptoContext);
    // Either unmarshalElement set the bytes or the element is rejected as incomplete.
    if (value_ == null){
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    } 
  }
  
  /**
   * Creates a new, empty instance of a CipherValueImpl.
   */
  public CipherValueImpl() {
    this.value_ = null;
  }
  
  public CipherValueImpl(InputStream cipherValueStream) {
    this.value_ = null;

    if (cipherValueStream == null){
      throw new NullPointerException("Argument 'cipherValueStream' must not be null.");
    }

    // The whole stream is read into memory in 1024-byte chunks until read returns -1. The stream
    // is not closed here.
    byte buf[] = new byte[1024];
    int count = 0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try {
      while ((count = cipherValueStream.read(buf)) != -1) {
        bos.write(buf, 0, count);
      }
    } catch (IOException ex){
      // Only the message of the IOException is kept. Its cause is not attached.
      throw new IllegalArgumentException(ex.getMessage());
    }
   value_ = bos.toByteArray();
  }


  public String getLocalName() {
    return "CipherValue";
  }

  public byte[] getValue() {
    // Returns a copy, so callers cannot change the stored bytes. setValue and appendValue store
    // the given array itself.
    return (value_ != null) ? (byte[]) value_.clone() : null;
  }

  public void setValue(byte[] value) {
    this.value_ = value;
  }

  public InputStream getValueStream() {
    // The stream reads the stored array directly. It is null when no value is set.
    return (value_ != null) ? new ByteArrayInputStream(value_) : null;
  }


  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#marshalElement(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Node, org.w3c.dom.Node)
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node childAfter) throws MarshalException {
    Element element = super.marshalElement(context, parent, childAfter);
    // With no value, for example after the no-argument constructor, an empty element is written.
    // appendValue can fill it later.
    if (value_ != null) {
      addBytesToElement(element, value_, context);
    }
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
    this.value_ = getBytesFromElement(element);
  }

  public void appendValue(DOMCryptoContext context, byte[] value) throws MarshalException {
    // a state below STATE_MARSHALED means the element has not been marshaled
    if (state_ < STATE_MARSHALED) {
      throw new MarshalException("Element hasn't been marshaled yet.");
    }

    // A value can be appended only once. A value set by a constructor, unmarshal or setValue also
    // blocks it.
    if (this.value_ != null) {
      throw new MarshalException("Digest value has already been appended.");
    }
    this.value_ = value;
    // The bytes go into the node that marshaling already created, which is why marshaling must
    // come first.
    addBytesToElement((Element) getNode(), value, context);
  }

}
