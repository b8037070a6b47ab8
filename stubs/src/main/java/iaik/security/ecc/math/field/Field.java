// Stand-in (ECC library, older API): a finite field, GF(p) or GF(2^m).
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public abstract class Field {

  public static final int PRIME_FIELD = 1;

  public static final int BINARY_FIELD = 2;

  Field() {
  }

  /** PRIME_FIELD or BINARY_FIELD. */
  public abstract int getFieldId();

  /** Number of elements: p for GF(p), 2^m for GF(2^m). */
  public abstract BigInteger getSize();

  /** Element from its unsigned big-endian encoding. */
  public FieldElement newElement(byte[] value) {
    return element(new BigInteger(1, value));
  }

  /** @throws IllegalArgumentException if the value is not an element of this field. */
  abstract FieldElement element(BigInteger value);
}
