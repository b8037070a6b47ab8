// Stand-in for the maker's PKI library (not available): thrown when configuring or validating fails.
package iaik.pki;

/**
 * Thrown when the PKI module cannot be configured or cannot carry out a validation.
 */
public class PKIException extends Exception {

  private static final long serialVersionUID = 1L;

  public PKIException(String message) {
    super(message);
  }

  public PKIException(String message, Throwable cause) {
    super(message, cause);
  }
}
