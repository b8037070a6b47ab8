// Stand-in (ECC library, newer API): an element of a prime or binary field, held as its integer value.
package iaik.security.ec.math.field;

import java.math.BigInteger;

public final class FieldElement {

  private final BigInteger value;

  FieldElement(BigInteger value) {
    this.value = value;
  }

  public BigInteger toBigInteger() {
    return value;
  }
}
