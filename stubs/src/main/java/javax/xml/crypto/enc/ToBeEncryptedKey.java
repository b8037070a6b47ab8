/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * a key to be carried in an EncryptedKey.
 */
package javax.xml.crypto.enc;

import java.security.Key;

public class ToBeEncryptedKey extends ToBeEncrypted {

  private final Key key_;

  public ToBeEncryptedKey(Key key) {
    super(null, null, null);
    if (key == null) {
      throw new NullPointerException("Argument 'key' must not be null.");
    }
    key_ = key;
  }

  public Key getKey() {
    return key_;
  }
}
