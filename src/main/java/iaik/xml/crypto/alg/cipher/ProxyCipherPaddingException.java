/*
 * Unchecked carrier for a NoSuchPaddingException from ProxyCipher's lazy lookup; getCause returns
 * the original, and the failing proxy is kept alongside.
 */
package iaik.xml.crypto.alg.cipher;

import javax.crypto.NoSuchPaddingException;

class ProxyCipherPaddingException extends RuntimeException {
  
  private final NoSuchPaddingException cause;
  private final ProxyCipher proxy;

  ProxyCipherPaddingException(ProxyCipher proxy, String message,NoSuchPaddingException cause) {
    super(message);
    this.proxy = proxy;
    this.cause = cause;    
  }
  
  public Throwable getCause() {
    return cause;
  }

}
