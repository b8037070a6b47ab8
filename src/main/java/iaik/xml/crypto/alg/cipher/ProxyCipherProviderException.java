/*
 * Unchecked carrier for a NoSuchProviderException raised when ProxyCipher looks up its delegation
 * provider by name; getCause returns the original.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.NoSuchProviderException;

class ProxyCipherProviderException extends RuntimeException {
  
  private final NoSuchProviderException cause;
  private final ProxyCipher proxy;

  ProxyCipherProviderException(ProxyCipher proxy, String message,NoSuchProviderException cause) {
    super(message);
    this.proxy = proxy;
    this.cause = cause;    
  }
  
  public Throwable getCause() {
    return cause;
  }

}
