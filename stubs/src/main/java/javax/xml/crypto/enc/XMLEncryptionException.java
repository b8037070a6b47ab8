/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the checked exception of encryption and decryption.
 */
package javax.xml.crypto.enc;

public class XMLEncryptionException extends Exception {

  private static final long serialVersionUID = 1L;

  public XMLEncryptionException() {
    super();
  }

  public XMLEncryptionException(String message) {
    super(message);
  }

  public XMLEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }

  public XMLEncryptionException(Throwable cause) {
    super(cause);
  }
}
