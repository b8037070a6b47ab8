// Stand-in (ECC library, older API): builds elliptic curves from their coefficients.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;

public final class ECGroupFactory {

  private static final ECGroupFactory INSTANCE = new ECGroupFactory();

  private ECGroupFactory() {
  }

  public static ECGroupFactory getInstance() {
    return INSTANCE;
  }

  /**
   * The curve y^2 = x^3 + ax + b (GF(p)) or y^2 + xy = x^3 + ax^2 + b (GF(2^m)) with base point order r
   * and the given cofactor (0 or less: not known).
   *
   * @throws ECCException if a and b are not of one field or the curve is singular.
   */
  public EllipticCurve getCurve(FieldElement a, FieldElement b, BigInteger r, int cofactor) throws ECCException {
    Field field = a.getField();
    if (!field.equals(b.getField())) {
      throw new ECCException("Coefficients are not elements of one field.");
    }
    BigInteger h = (cofactor > 0) ? BigInteger.valueOf(cofactor) : null;
    ECCurve curve;
    if (field.getFieldId() == Field.PRIME_FIELD) {
      BigInteger p = field.getSize();
      BigInteger av = a.toBigInt(), bv = b.toBigInt();
      if (av.pow(3).shiftLeft(2).add(bv.pow(2).multiply(BigInteger.valueOf(27))).mod(p).signum() == 0) {
        throw new ECCException("Curve is singular (4a^3 + 27b^2 = 0).");
      }
      curve = new ECCurve.Fp(p, av, bv, r, h);
    } else {
      if (b.toBigInt().signum() == 0) {
        throw new ECCException("Curve is singular (b = 0).");
      }
      BinaryField bf = (BinaryField) field;
      int m = bf.getOrder();
      int[] ks = new int[3];
      int n = 0;
      FieldElement poly = bf.newElement(bf.getIrreduciblePolynomial());
      for (int i = 1; i < m; i++) {
        if (poly.testBit(i)) {
          ks[n++] = i;
        }
      }
      curve = (n == 1) ? new ECCurve.F2m(m, ks[0], a.toBigInt(), b.toBigInt(), r, h)
          : new ECCurve.F2m(m, ks[0], ks[1], ks[2], a.toBigInt(), b.toBigInt(), r, h);
    }
    return new EllipticCurve(a, b, curve);
  }
}
