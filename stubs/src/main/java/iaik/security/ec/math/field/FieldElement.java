// Stand-in (ECC library, newer API): an element of a prime or binary field, held as its integer value.
package iaik.security.ec.math.field;

import java.math.BigInteger;

public final class FieldElement {

  private final Field field;

  private final BigInteger value;

  FieldElement(Field field, BigInteger value) {
    this.field = field;
    this.value = value;
  }

  public BigInteger toBigInteger() {
    return value;
  }

  public boolean equals(Object obj) {
    return obj instanceof FieldElement && field.equals(((FieldElement) obj).field)
        && value.equals(((FieldElement) obj).value);
  }

  public int hashCode() {
    return value.hashCode();
  }
}
