package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy signature for ECDSA with SHA-224. Signatures are exchanged as r || s and converted to and
 * from DER by ECDSAProxySignature.
 */
public class SHA224withECDSAProxySignature extends ECDSAProxySignature {

  /**
   * Constructor with no arguments. See
   * {@link ProxySignature#ProxySignature()}.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public SHA224withECDSAProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  protected String getSignatureName() {
    return "SHA224withECDSA";
  }
}
