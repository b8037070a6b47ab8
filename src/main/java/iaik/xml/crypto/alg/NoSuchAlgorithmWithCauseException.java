/*
 * Reports a missing provider as a NoSuchAlgorithmException: it copies the
 * NoSuchProviderException's message and returns that exception from getCause, so callers that
 * catch only algorithm errors still reach it.
 */
package iaik.xml.crypto.alg;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class NoSuchAlgorithmWithCauseException extends NoSuchAlgorithmException {

  /**
   * 
   * @param e
   *          the underlying exception
   */
  public NoSuchAlgorithmWithCauseException (NoSuchProviderException e)
  {
    super(e.getMessage());
    this.e = e;
  }

  private final NoSuchProviderException e;

  private static final long serialVersionUID = -5920793533571195049L;

  public Throwable getCause ()
  {
    return e;
  }

}
