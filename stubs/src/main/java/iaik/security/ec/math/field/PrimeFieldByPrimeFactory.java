// Stand-in (ECC library, newer API): builds the prime field GF(p) for a given prime p.
package iaik.security.ec.math.field;

import iaik.security.ec.errorhandling.InvalidCurveException;

import java.math.BigInteger;

public final class PrimeFieldByPrimeFactory {

  private PrimeFieldByPrimeFactory() {
  }

  /** @throws InvalidCurveException if p is not an odd prime. */
  public static PrimeField getField(BigInteger p) throws InvalidCurveException {
    if (p == null || p.compareTo(BigInteger.valueOf(3)) < 0 || !p.isProbablePrime(80)) {
      throw new InvalidCurveException("Field modulus is not an odd prime.");
    }
    return new PrimeField(p);
  }
}
