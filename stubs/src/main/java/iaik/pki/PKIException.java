// Stand-in for the maker's PKI library (not available): thrown when the PKI module cannot be configured
// or cannot carry out a validation.
package iaik.pki;

public class PKIException extends Exception {

  private static final long serialVersionUID = 1L;

  public PKIException(String message) {
    super(message);
  }

  public PKIException(String message, Throwable cause) {
    super(message, cause);
  }
}
