package iaik.xml.crypto.alg;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * Wraps a <code>NoSuchAlgorithmException</code> or another
 * <code>GeneralSecurityException</code> in an unchecked exception.
 */
public final class NoSuchAlgorithmRuntimeException
  extends RuntimeException {

  private static final long serialVersionUID = -2800521110562603302L;
  
  /**
   * Holds the wrapped checked exception. getCause returns it, so callers can reach the original
   * failure through this unchecked type.
   */
  private final Throwable cause_;

  /**
   * Creates a new <code>NoSuchAlgorithmRuntimeException</code> 
   * instance wrapping the given 
   * <code>NoSuchAlgorithmException</code>.
   * @param e the <code>NoSuchAlgorithmException</code> to wrap.
   */
  public NoSuchAlgorithmRuntimeException(NoSuchAlgorithmException e) {
    // No message is set here; any detail lies in the wrapped exception reachable through getCause.
    super();
    cause_ = e;
  }

  /**
   * Creates a new <code>NoSuchAlgorithmRuntimeException</code> instance wrapping 
   * the given <code>GeneralSecurityException</code>.
   * @param message the exception message.
   * @param e the <code>GeneralSecurityException</code> to wrap.
   */
  public NoSuchAlgorithmRuntimeException(String message,
    GeneralSecurityException e)
  {
    super(message);
    cause_ = e;
  }

  /* (non-Javadoc)
   * @see java.lang.Throwable#getCause()
   */
  public Throwable getCause() {
    return cause_;
  }

}
