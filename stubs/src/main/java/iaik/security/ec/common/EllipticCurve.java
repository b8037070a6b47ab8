// Stand-in (ECC library, newer API): an elliptic curve y^2 = x^3 + ax + b over GF(p), or
// y^2 + xy = x^3 + ax^2 + b over GF(2^m); a java.security.spec.EllipticCurve whose field is a Field.
package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldTypes;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;

public class EllipticCurve extends java.security.spec.EllipticCurve {

  private EllipticCurve(Field field, BigInteger a, BigInteger b, byte[] seed) {
    super(field, a, b, seed);
  }

  /**
   * Checks that a and b are field elements, that the curve is not singular and that the given base
   * point order fits the Hasse bound of the field (order <= q + 1 + 2 sqrt(q)).
   */
  public static EllipticCurve getCurve(Field field, BigInteger a, BigInteger b, BigInteger order, byte[] seed)
      throws InvalidCurveException {
    if (field == null || a == null || b == null || order == null) {
      throw new InvalidCurveException("Field, coefficients and order must be given.");
    }
    EllipticCurve curve;
    try {
      curve = new EllipticCurve(field, a, b, seed);
    } catch (IllegalArgumentException e) {
      throw new InvalidCurveException("Coefficient is not a field element: " + e.getMessage());
    }
    if (field.getFieldType() == FieldTypes.PRIME_FIELD) {
      BigInteger p = field.getCardinality();
      BigInteger d = a.pow(3).shiftLeft(2).add(b.pow(2).multiply(BigInteger.valueOf(27))).mod(p);
      if (d.signum() == 0) {
        throw new InvalidCurveException("Curve is singular (4a^3 + 27b^2 = 0).");
      }
    } else if (b.signum() == 0) {
      throw new InvalidCurveException("Curve is singular (b = 0).");
    }
    BigInteger q1 = field.getCardinality().add(BigInteger.ONE);
    if (order.signum() <= 0 || (order.compareTo(q1) > 0
        && order.subtract(q1).pow(2).compareTo(field.getCardinality().shiftLeft(2)) > 0)) {
      throw new InvalidCurveException("Order does not fit the curve's field.");
    }
    return curve;
  }

  public Field getField() {
    return (Field) super.getField();
  }

  /** The same curve as a BouncyCastle curve, for point arithmetic. */
  ECCurve toBcCurve(BigInteger order, BigInteger cofactor) {
    Field field = getField();
    if (field.getFieldType() == FieldTypes.PRIME_FIELD) {
      return new ECCurve.Fp(field.getCardinality(), getA(), getB(), order, cofactor);
    }
    BinaryField bf = (BinaryField) field;
    int[] ks = bf.getMidTermsOfReductionPolynomial();
    return (ks.length == 1)
        ? new ECCurve.F2m(bf.getM(), ks[0], getA(), getB(), order, cofactor)
        : new ECCurve.F2m(bf.getM(), ks[0], ks[1], ks[2], getA(), getB(), order, cofactor);
  }
}
