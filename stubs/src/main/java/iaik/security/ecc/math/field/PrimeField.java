// Stand-in (ECC library, older API): the prime field GF(p).
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * GF(p) for p ≥ 3 that passes isProbablePrime(80); elements must lie in [0, p).
 */
public class PrimeField extends Field {

  private final BigInteger p;

  /** @throws IllegalArgumentException if p is not an odd prime. */
  public PrimeField(BigInteger p) {
    if (p.compareTo(BigInteger.valueOf(3)) < 0 || !p.isProbablePrime(80)) {
      throw new IllegalArgumentException("Field modulus is not an odd prime.");
    }
    this.p = p;
  }

  public int getFieldId() {
    return PRIME_FIELD;
  }

  public BigInteger getSize() {
    return p;
  }

  public FieldElement newElement(BigInteger value) {
    return element(value);
  }

  FieldElement element(BigInteger value) {
    if (value.signum() < 0 || value.compareTo(p) >= 0) {
      throw new IllegalArgumentException("Value is not an element of GF(p).");
    }
    return new FieldElement(this, value);
  }

  public boolean equals(Object obj) {
    return obj instanceof PrimeField && p.equals(((PrimeField) obj).p);
  }

  public int hashCode() {
    return p.hashCode();
  }
}
