// Stand-in (ECC library, older API): GF(2^m) in polynomial basis. Polynomials are int arrays of 32-bit
// words, least significant word first (bit i = coefficient of x^i).
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public class BinaryField extends Field {

  private final BigInteger polynomial;

  /** @throws IllegalArgumentException if the polynomial is not a trinomial or pentanomial x^m + ... + 1. */
  public BinaryField(int[] irreduciblePolynomial) {
    polynomial = toBigInteger(irreduciblePolynomial);
    if (!polynomial.testBit(0) || polynomial.bitLength() < 3
        || (polynomial.bitCount() != 3 && polynomial.bitCount() != 5)) {
      throw new IllegalArgumentException("Reduction polynomial is not a trinomial or pentanomial.");
    }
  }

  public int getFieldId() {
    return BINARY_FIELD;
  }

  public BigInteger getSize() {
    return BigInteger.ONE.shiftLeft(getOrder());
  }

  /** The degree m of the field. */
  public int getOrder() {
    return polynomial.bitLength() - 1;
  }

  public int[] getIrreduciblePolynomial() {
    return toWords(polynomial);
  }

  /**
   * The polynomial given by its words, not reduced: also takes polynomials of degree m or more, such as the
   * reduction polynomial itself, to test their bits.
   */
  public FieldElement newElement(int[] value) {
    return new FieldElement(this, toBigInteger(value));
  }

  FieldElement element(BigInteger value) {
    if (value.signum() < 0 || value.bitLength() > getOrder()) {
      throw new IllegalArgumentException("Value is not an element of GF(2^" + getOrder() + ").");
    }
    return new FieldElement(this, value);
  }

  /** Polynomial from its 32-bit words, least significant word first. */
  public static BigInteger toBigInteger(int[] words) {
    BigInteger v = BigInteger.ZERO;
    for (int i = words.length - 1; i >= 0; i--) {
      v = v.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xFFFFFFFFL));
    }
    return v;
  }

  public static int[] toWords(BigInteger v) {
    int[] words = new int[(v.bitLength() + 31) / 32];
    for (int i = 0; i < words.length; i++) {
      words[i] = v.shiftRight(32 * i).intValue();
    }
    return words;
  }

  public boolean equals(Object obj) {
    return obj instanceof BinaryField && polynomial.equals(((BinaryField) obj).polynomial);
  }

  public int hashCode() {
    return polynomial.hashCode();
  }
}
