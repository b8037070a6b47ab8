package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ECDSA over RIPEMD-160 digests, using the r || s conversion of ECDSAProxySignature. The returned
 * name must be offered by a registered provider.
 */
public class RIPEMD160withECDSAProxySignature extends ECDSAProxySignature {

  /**
   * Constructor with no arguments. See
   * {@link ProxySignature#ProxySignature()}.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public RIPEMD160withECDSAProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  protected String getSignatureName() {
    return "RIPEMD160withECDSA";
  }
}
