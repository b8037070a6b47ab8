/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the DOM decryption context, holding the EncryptedData or EncryptedKey element to unmarshal.
 */
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLDecryptContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMDecryptContext extends DOMCryptoContext implements XMLDecryptContext {

  private final Element encryptedData_;

  public DOMDecryptContext(Key decryptionKey, Node encryptedData) {
    this(KeySelector.singletonKeySelector(DOMEncryptContext.checkKey(decryptionKey)),
        encryptedData);
  }

  public DOMDecryptContext(KeySelector keySelector, Node encryptedData) {
    if (keySelector == null) {
      throw new NullPointerException("Argument 'keySelector' must not be null.");
    }
    if (encryptedData == null) {
      throw new NullPointerException("Argument 'encryptedData' must not be null.");
    }
    if (encryptedData.getNodeType() != Node.ELEMENT_NODE) {
      throw new IllegalArgumentException("Argument 'encryptedData' must be an element.");
    }
    setKeySelector(keySelector);
    encryptedData_ = (Element) encryptedData;
  }

  /** The EncryptedData or EncryptedKey element. */
  public Element getEncryptedData() {
    return encryptedData_;
  }
}
