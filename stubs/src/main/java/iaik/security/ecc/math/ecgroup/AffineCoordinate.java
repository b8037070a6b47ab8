// Stand-in (ECC library, older API): affine coordinates (x, y) of a curve point.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

public class AffineCoordinate {

  private final FieldElement x;

  private final FieldElement y;

  public AffineCoordinate(FieldElement x, FieldElement y) {
    if (x == null || y == null) {
      throw new NullPointerException("Coordinates must not be null.");
    }
    this.x = x;
    this.y = y;
  }

  public FieldElement getX() {
    return x;
  }

  public FieldElement getY() {
    return y;
  }

  /** These coordinates are affine already. */
  public AffineCoordinate toAffine() {
    return this;
  }
}
