// Stand-in (ECC library, older API): a point of an elliptic curve, checked to lie on it.
package iaik.security.ecc.math.ecgroup;

/**
 * Pairs affine coordinates with BouncyCastle's point; equality compares only curve and
 * coordinates, and the hash uses x.
 */
public class ECPoint {

  private final EllipticCurve curve;

  private final AffineCoordinate coordinates;

  private final org.bouncycastle.math.ec.ECPoint point;

  ECPoint(EllipticCurve curve, AffineCoordinate coordinates, org.bouncycastle.math.ec.ECPoint point) {
    this.curve = curve;
    this.coordinates = coordinates;
    this.point = point;
  }

  public EllipticCurve getCurve() {
    return curve;
  }

  public AffineCoordinate getCoordinates() {
    return coordinates;
  }

  public boolean isInfinity() {
    return point.isInfinity();
  }

  public boolean equals(Object obj) {
    return obj instanceof ECPoint && curve.equals(((ECPoint) obj).curve)
        && coordinates.getX().equals(((ECPoint) obj).coordinates.getX())
        && coordinates.getY().equals(((ECPoint) obj).coordinates.getY());
  }

  public int hashCode() {
    return coordinates.getX().hashCode();
  }
}
