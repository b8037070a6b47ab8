package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy signature for RSA with SHA-1.
 */
public class RSASHA1ProxySignature extends ProxySignature {

  /**
   * Constructor with no arguments.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public RSASHA1ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * Used as the delegation key "Signature.SHA1withRSA". Signature bytes pass through unchanged,
   * unlike in the DSA and ECDSA proxies.
   */
  protected String getSignatureName() {
    return "SHA1withRSA";
  }
}
