package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Node;

/**
 * Wraps a CipherData element. It holds either a CipherValue or a CipherReference. When built from
 * a node, an element with neither is rejected.
 */
public class CipherDataImpl extends XencDOMStructure {

  protected CipherValueImpl cipherValue_;

  protected CipherReferenceImpl cipherReference_;

  protected byte[] cipherText_;

  /**
   * Creates a CipherDataImpl from the given node.
   */
  public CipherDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // At least one of the two children must have been read by unmarshal.
    if (cipherValue_ == null && cipherReference_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a CipherDataImpl from a CipherReferenceImpl.
   * 
   * @param cipherReference The CipherReferenceImpl.
   */
  public CipherDataImpl(CipherReferenceImpl cipherReference) {
    if (cipherReference == null) {
      throw new NullPointerException("Argument 'cipherReference' must not be null.");
    }
    this.cipherReference_ = cipherReference;
  }

  /**
   * Creates a CipherDataImpl from the value of the CipherValueImpl.
   * 
   * @param cipherValue The CipherValueImpl.
   */
  public CipherDataImpl(CipherValueImpl cipherValue) {
    if (cipherValue == null) {
      throw new NullPointerException("Argument 'cipherValue' must not be null.");
    }
    this.cipherValue_ = cipherValue;
  }

  public String getLocalName() {
    return "CipherData";
  }

  public CipherData getCipherData() {
    // When both children are set, the CipherValue is returned.
    return (cipherValue_ != null) ? (CipherData) cipherValue_ : (CipherData) cipherReference_;
  }

  /**
   * Sets the cipher text of this CipherData. If a CipherValue is present, the cipher text is set as
   * its value; otherwise it is kept in this object.
   * 
   * @param cipherText The cipher text that has to be set on this CipherData.
   */
  public void setCipherText(byte[] cipherText) {
    // If a CipherValue exists, the bytes go into it and cipherText_ stays null. getCipherText then
    // throws.
    if (cipherValue_ != null) {
      cipherValue_.setValue(cipherText);
    }
    else {
      cipherText_ = cipherText;
    }
  }

  /**
   * Gets the cipher text kept in this CipherData.
   * 
   * @return the cipher text as an <code>InputStream</code>.
   * @throws IllegalStateException If no cipher text has been set.
   */
  public InputStream getCipherText() {
    if (cipherText_ != null) {
      return new ByteArrayInputStream(cipherText_);
    }
    // Also thrown when the cipher text was stored in a CipherValue rather than in this object.
    throw new IllegalStateException();
  }

  public InputStream getCipherData(XMLDecryptContext context) throws XMLEncryptionException {
    // An inline value is returned directly. A reference is dereferenced and must yield octets.
    if (cipherValue_ != null) {
      return cipherValue_.getValueStream();
    }
    else {
      Data result = null;
      try {
        result = cipherReference_.dereference(context);
      }
      catch (URIReferenceException e) {
        throw new XMLEncryptionException(e);
      }
      catch (TransformException e) {
        throw new XMLEncryptionException(e);
      }

      // Any other Data result, such as a node set, cannot serve as cipher text and is rejected.
      if (result instanceof OctetStreamData) {
        return ((OctetStreamData) result).getOctetStream();
      }
      else {
        throw new XMLEncryptionException("Failed to dereference CipherReference.");
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    // Only one child is marshaled, and the CipherValue wins over a reference, as in getCipherData.
    if (cipherValue_ != null) {
      childStructures.add(cipherValue_);
    }
    else {
      childStructures.add(cipherReference_);
    }
    return childStructures;
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // Each recognised child replaces any earlier one of the same kind. Other child types are left
    // to the base class.
    if (childStructure instanceof CipherReferenceImpl) {
      this.cipherReference_ = (CipherReferenceImpl) childStructure;
      return;
    }
    if (childStructure instanceof CipherValueImpl) {
      this.cipherValue_ = (CipherValueImpl) childStructure;
      return;
    }
  }

}
