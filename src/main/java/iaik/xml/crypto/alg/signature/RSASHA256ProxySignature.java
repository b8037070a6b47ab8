package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy signature for RSA with SHA-256.
 */
public class RSASHA256ProxySignature extends ProxySignature {

  /**
   * Constructor with no arguments.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public RSASHA256ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * Used as the delegation key "Signature.SHA256withRSA". Signature bytes pass through unchanged,
   * unlike in the DSA and ECDSA proxies.
   */
  protected String getSignatureName() {
    return "SHA256withRSA";
  }
}
