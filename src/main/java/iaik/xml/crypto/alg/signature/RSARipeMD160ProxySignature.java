package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy signature for RSA with RIPEMD-160. Signature bytes pass to and from the underlying
 * implementation unchanged, with no re-encoding.
 */
public class RSARipeMD160ProxySignature extends ProxySignature {

  /**
   * Constructor with no arguments. See
   * {@link ProxySignature#ProxySignature()}.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public RSARipeMD160ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  protected String getSignatureName() {
    return "RIPEMD160withRSA";
  }
}
