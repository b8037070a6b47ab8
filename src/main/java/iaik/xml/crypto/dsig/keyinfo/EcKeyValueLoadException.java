/*
 * Unchecked wrapper for a failure while locating the EC key value class or constructor; getCause
 * returns the wrapped exception.
 */
package iaik.xml.crypto.dsig.keyinfo;

final class EcKeyValueLoadException
    extends RuntimeException {
  
  EcKeyValueLoadException(String aMessage, Exception aCause) {
    super(aMessage);
    otherException = aCause;
  }

  public Throwable getCause() {
    return otherException;
  }

  private final Exception otherException;
}
