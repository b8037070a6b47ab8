// Stand-in (ECC library, older API): an elliptic curve over GF(p) or GF(2^m); point checks are done by
// BouncyCastle's curve arithmetic.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import org.bouncycastle.math.ec.ECCurve;

public class EllipticCurve {

  private final FieldElement a;

  private final FieldElement b;

  private final ECCurve curve;

  EllipticCurve(FieldElement a, FieldElement b, ECCurve curve) {
    this.a = a;
    this.b = b;
    this.curve = curve;
  }

  public Field getField() {
    return a.getField();
  }

  public FieldElement getA() {
    return a;
  }

  public FieldElement getB() {
    return b;
  }

  /** @throws ECCException if the coordinates are not elements of this curve's field or not on the curve. */
  public ECPoint newPoint(AffineCoordinate coordinates) throws ECCException {
    if (!getField().equals(coordinates.getX().getField()) || !getField().equals(coordinates.getY().getField())) {
      throw new ECCException("Coordinates are not elements of the curve's field.");
    }
    try {
      return new ECPoint(this, coordinates,
          curve.validatePoint(coordinates.getX().toBigInt(), coordinates.getY().toBigInt()));
    } catch (IllegalArgumentException e) {
      throw new ECCException("Point is not on the curve.");
    }
  }

  public boolean equals(Object obj) {
    return obj instanceof EllipticCurve && a.equals(((EllipticCurve) obj).a) && b.equals(((EllipticCurve) obj).b);
  }

  public int hashCode() {
    return a.hashCode() ^ b.hashCode();
  }
}
