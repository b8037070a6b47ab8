package iaik.xml.crypto.pki;

/**
 * Thrown if a certificate path validation cannot be performed.
 */
public class CertificatePathValidationException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates new <code>CertificatePathValidationException</code> with the given message and cause.
   *
   * @param message the detail message
   * @param cause cause of this exception, may be null.
   */
  public CertificatePathValidationException(String message, Throwable cause) {
    super(message, cause);
  }

}
