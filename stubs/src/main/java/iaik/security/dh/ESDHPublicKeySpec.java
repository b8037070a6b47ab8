// Stand-in for the maker's ESDH public key spec (not available): y, p, q, g, seed and pgenCounter,
// as DHKeyValueImpl builds it from a DHKeyValue element for KeyFactory "ESDH" (any may be null).
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

public class ESDHPublicKeySpec extends DHPublicKeySpec {

  private final BigInteger q_;
  private final byte[] seed_;
  private final int counter_;

  public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, byte[] seed,
      int counter) {
    super(y, p, g);
    q_ = q;
    seed_ = (seed == null) ? null : seed.clone();
    counter_ = counter;
  }

  public BigInteger getQ() {
    return q_;
  }

  public byte[] getSeed() {
    return (seed_ == null) ? null : seed_.clone();
  }

  public int getCounter() {
    return counter_;
  }
}
