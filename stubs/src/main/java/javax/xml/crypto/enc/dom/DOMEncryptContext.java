/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the DOM encryption context. With no parent, an EncryptedData takes the place of the encrypted
 * nodes; with a parent, the EncryptedData/EncryptedKey is marshaled into it (before nextSibling).
 */
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Node;

public class DOMEncryptContext extends DOMCryptoContext implements XMLEncryptContext {

  private final Node parent_;
  private final Node nextSibling_;

  public DOMEncryptContext(Key encryptionKey) {
    this(encryptionKey, null, null);
  }

  public DOMEncryptContext(Key encryptionKey, Node parent) {
    this(encryptionKey, parent, null);
  }

  public DOMEncryptContext(Key encryptionKey, Node parent, Node nextSibling) {
    this(KeySelector.singletonKeySelector(checkKey(encryptionKey)), parent, nextSibling);
  }

  public DOMEncryptContext(KeySelector keySelector) {
    this(keySelector, null, null);
  }

  public DOMEncryptContext(KeySelector keySelector, Node parent) {
    this(keySelector, parent, null);
  }

  public DOMEncryptContext(KeySelector keySelector, Node parent, Node nextSibling) {
    if (keySelector == null) {
      throw new NullPointerException("Argument 'keySelector' must not be null.");
    }
    setKeySelector(keySelector);
    parent_ = parent;
    nextSibling_ = nextSibling;
  }

  static Key checkKey(Key key) {
    if (key == null) {
      throw new NullPointerException("Argument 'key' must not be null.");
    }
    return key;
  }

  /** The node the encrypted structure is marshaled into, or null. */
  public Node getParent() {
    return parent_;
  }

  /** The child of the parent the encrypted structure is inserted before, or null. */
  public Node getNextSibling() {
    return nextSibling_;
  }
}
