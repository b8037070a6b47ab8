// Stand-in (ECC library, newer API): builds GF(2^m) from its reduction polynomial (bit i = coefficient of x^i).
package iaik.security.ec.math.field;

import iaik.security.ec.errorhandling.InvalidCurveException;

import java.math.BigInteger;

public final class BinaryFieldByIrreducibleFactory {

  private BinaryFieldByIrreducibleFactory() {
  }

  /** @throws InvalidCurveException if the polynomial is not a trinomial or pentanomial x^m + ... + 1. */
  public static BinaryField getField(BigInteger reductionPolynomial) throws InvalidCurveException {
    if (reductionPolynomial == null || reductionPolynomial.signum() <= 0) {
      throw new InvalidCurveException("No reduction polynomial.");
    }
    try {
      return new BinaryField(reductionPolynomial.bitLength() - 1, reductionPolynomial);
    } catch (IllegalArgumentException e) {
      throw new InvalidCurveException("Reduction polynomial is not a trinomial or pentanomial: " + e.getMessage());
    }
  }
}
