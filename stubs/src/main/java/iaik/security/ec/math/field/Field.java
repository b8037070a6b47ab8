// Stand-in (ECC library, newer API): a finite field; also a java.security.spec.ECField so curves built on it
// are JDK curves.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECField;

public interface Field extends ECField {

  FieldTypes getFieldType();

  /** Number of elements: p for GF(p), 2^m for GF(2^m). */
  BigInteger getCardinality();

  /** Element from its unsigned big-endian encoding. */
  FieldElement newElement(byte[] value);
}
