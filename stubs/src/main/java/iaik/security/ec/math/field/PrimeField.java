// Stand-in (ECC library, newer API): the prime field GF(p), a java.security.spec.ECFieldFp.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;

public class PrimeField extends ECFieldFp implements Field {

  PrimeField(BigInteger p) {
    super(p);
  }

  public FieldTypes getFieldType() {
    return FieldTypes.PRIME_FIELD;
  }

  public BigInteger getCardinality() {
    return getP();
  }

  /** @throws IllegalArgumentException if the value is not in [0, p). */
  public FieldElement newElement(BigInteger value) {
    if (value.signum() < 0 || value.compareTo(getP()) >= 0) {
      throw new IllegalArgumentException("Value is not an element of GF(p).");
    }
    return new FieldElement(value);
  }

  public FieldElement newElement(byte[] value) {
    return newElement(new BigInteger(1, value));
  }
}
