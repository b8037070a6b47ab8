// Stand-in (ECC library, older API): an element of a prime or binary field, held as its integer value.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public final class FieldElement {

  private final Field field;

  private final BigInteger value;

  FieldElement(Field field, BigInteger value) {
    this.field = field;
    this.value = value;
  }

  public Field getField() {
    return field;
  }

  public BigInteger toBigInt() {
    return value;
  }

  /** Bit i of the value (for GF(2^m): the coefficient of x^i). */
  public boolean testBit(int i) {
    return value.testBit(i);
  }

  public boolean equals(Object obj) {
    return obj instanceof FieldElement && field.equals(((FieldElement) obj).field)
        && value.equals(((FieldElement) obj).value);
  }

  public int hashCode() {
    return value.hashCode();
  }
}
