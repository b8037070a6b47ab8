// Stand-in (ECC library, older API): an ECDSA private key (domain parameters and secret s), made by the
// library's key pair generator and key factory.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.ECPrivateKeySpec;

public class ECPrivateKey implements ECDSAPrivateKey {

  private static final long serialVersionUID = 1L;

  private final ECDSAParameter params;

  private final BigInteger s;

  /** @throws ECCException if s is not in [1, r). */
  public ECPrivateKey(ECDSAParameter params, BigInteger s) throws ECCException {
    if (params == null || s == null || s.signum() <= 0 || s.compareTo(params.getR()) >= 0) {
      throw new ECCException("Secret out of range.");
    }
    this.params = params;
    this.s = s;
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    try {
      return ECDSAParameter.bcKeyFactory().generatePrivate(new ECPrivateKeySpec(s, params.toJdkSpec())).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }
}
