/*
 * Unchecked carrier for a NoSuchAlgorithmException from ProxyCipher's lazy lookup; getCause
 * returns the original, and the failing proxy is kept alongside.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.NoSuchAlgorithmException;

class ProxyCipherAlgorithmException extends RuntimeException {
  
  private final NoSuchAlgorithmException cause;
  private final ProxyCipher proxy;

  ProxyCipherAlgorithmException(ProxyCipher proxy, String message,NoSuchAlgorithmException cause) {
    super(message);
    this.proxy = proxy;
    this.cause = cause;    
  }
  
  public Throwable getCause() {
    return cause;
  }

}
