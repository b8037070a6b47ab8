// Stand-in (ECC library, newer API): the binary field GF(2^m) in polynomial basis, a java.security.spec.ECFieldF2m.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.util.Arrays;

public class BinaryField extends ECFieldF2m implements Field {

  BinaryField(int m, BigInteger reductionPolynomial) {
    super(m, reductionPolynomial);
  }

  public FieldTypes getFieldType() {
    return FieldTypes.BINARY_FIELD;
  }

  public BigInteger getCardinality() {
    return BigInteger.ONE.shiftLeft(getM());
  }

  /** The middle exponents of the trinomial or pentanomial, in ascending order (k or k1 < k2 < k3). */
  public int[] getMidTermsOfReductionPolynomial() {
    int[] ks = super.getMidTermsOfReductionPolynomial();
    Arrays.sort(ks);
    return ks;
  }

  /** @throws IllegalArgumentException if the polynomial has degree m or more. */
  public FieldElement newElement(byte[] value) {
    BigInteger v = new BigInteger(1, value);
    if (v.bitLength() > getM()) {
      throw new IllegalArgumentException("Value is not an element of GF(2^" + getM() + ").");
    }
    return new FieldElement(v);
  }
}
