// Stand-in (ECC library, older API): EC domain parameters as given (field, coefficients a and b, base point
// (Gx, Gy), order r, cofactor k, seed s, curve OID). Values are checked when the field elements are made
// (and by ECDSAParameter), not here.
package iaik.security.ecc.spec;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.util.BigIntegers;

public class ECCParameterSpec implements AlgorithmParameterSpec {

  private final BigInteger p;

  private final int[] irreducible;

  private final BigInteger k, r, s, a, b, gx, gy;

  private final String oid;

  private Field field;

  /** Parameters over GF(p); name is not used. */
  public ECCParameterSpec(BigInteger p, BigInteger k, BigInteger r, BigInteger s, String name, BigInteger a,
      BigInteger b, BigInteger gx, BigInteger gy, String oid) {
    if (p == null) {
      throw new NullPointerException("p must not be null.");
    }
    this.p = p;
    this.irreducible = null;
    this.k = k;
    this.r = r;
    this.s = s;
    this.a = a;
    this.b = b;
    this.gx = gx;
    this.gy = gy;
    this.oid = oid;
  }

  /** Parameters over GF(2^m); polynomials as 32-bit words, least significant word first. */
  public ECCParameterSpec(int[] irreducible, BigInteger k, BigInteger r, int[] a, int[] b, int[] gx, int[] gy,
      String oid) {
    if (irreducible == null) {
      throw new NullPointerException("Reduction polynomial must not be null.");
    }
    this.p = null;
    this.irreducible = (int[]) irreducible.clone();
    this.k = k;
    this.r = r;
    this.s = null;
    this.a = BinaryField.toBigInteger(a);
    this.b = BinaryField.toBigInteger(b);
    this.gx = BinaryField.toBigInteger(gx);
    this.gy = BinaryField.toBigInteger(gy);
    this.oid = oid;
  }

  /** @throws IllegalArgumentException if p is not prime or the polynomial not a trinomial or pentanomial. */
  private synchronized Field getField() {
    if (field == null) {
      field = (p != null) ? (Field) new PrimeField(p) : new BinaryField(irreducible);
    }
    return field;
  }

  private FieldElement element(BigInteger v) {
    if (v == null || v.signum() < 0) {
      throw new IllegalArgumentException("Missing or negative field element.");
    }
    return getField().newElement(BigIntegers.asUnsignedByteArray(v));
  }

  /** @throws IllegalArgumentException if a is not an element of the field. */
  public FieldElement getA() {
    return element(a);
  }

  public FieldElement getB() {
    return element(b);
  }

  public FieldElement getGx() {
    return element(gx);
  }

  public FieldElement getGy() {
    return element(gy);
  }

  /** Order of the base point. */
  public BigInteger getR() {
    return r;
  }

  /** Cofactor, or null. */
  public BigInteger getK() {
    return k;
  }

  /** Seed, or null. */
  public BigInteger getS() {
    return s;
  }

  public String getOID() {
    return oid;
  }
}
