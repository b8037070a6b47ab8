// Stand-in for the maker's ESDH (X9.42 Diffie-Hellman) parameters (not available): DH parameters
// p and g plus the subgroup order q and the optional validation values seed and pgenCounter, as
// DHKeyValueImpl reads them from an ESDHPublicKey.
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

public class ESDHParameterSpec extends DHParameterSpec {

  private final BigInteger q_;
  private final byte[] seed_;
  private final int pgenCounter_;

  /** q and seed may be null. */
  public ESDHParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int pgenCounter) {
    super(p, g);
    q_ = q;
    seed_ = (seed == null) ? null : seed.clone();
    pgenCounter_ = pgenCounter;
  }

  public BigInteger getQ() {
    return q_;
  }

  public byte[] getSeed() {
    return (seed_ == null) ? null : seed_.clone();
  }

  public int getPGenCounter() {
    return pgenCounter_;
  }
}
