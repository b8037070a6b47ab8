// Stand-in (ECC library, newer API): EC domain parameters (curve, base point, order, cofactor) with the
// curve's OID when it is a named curve; a java.security.spec.ECParameterSpec.
package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;

import java.math.BigInteger;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;

public class ECParameterSpec extends java.security.spec.ECParameterSpec {

  private final String oid;

  private ECParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h, String oid) {
    super(curve, g, n, h);
    this.oid = oid;
  }

  /**
   * Validates the parameters: g lies on the curve and has order n, h is positive; a curve given by OID
   * must be that curve. name is not used.
   */
  public static ECParameterSpec getParameterSpec(EllipticCurve curve, ECPoint generator, BigInteger order,
      int cofactor, String oid, String name) throws InvalidCurveParameterSpecException {
    if (curve == null || generator == null || order == null) {
      throw new InvalidCurveParameterSpecException("Curve, base point and order must be given.");
    }
    if (generator == ECPoint.POINT_INFINITY || order.signum() <= 0 || cofactor <= 0) {
      throw new InvalidCurveParameterSpecException("Base point, order or cofactor out of range.");
    }
    ECCurve bc = curve.toBcCurve(order, BigInteger.valueOf(cofactor));
    org.bouncycastle.math.ec.ECPoint g;
    try {
      g = bc.validatePoint(generator.getAffineX(), generator.getAffineY());
    } catch (IllegalArgumentException e) {
      throw new InvalidCurveParameterSpecException("Base point is not on the curve.");
    }
    if (!g.multiply(order).isInfinity()) {
      throw new InvalidCurveParameterSpecException("Base point does not have the given order.");
    }
    if (oid != null) {
      X9ECParameters named;
      try {
        named = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(oid));
      } catch (IllegalArgumentException e) {
        throw new InvalidCurveParameterSpecException("Malformed OID: " + oid);
      }
      if (named != null && !(named.getCurve().equals(bc) && named.getN().equals(order)
          && named.getG().normalize().getAffineXCoord().toBigInteger().equals(generator.getAffineX())
          && named.getG().normalize().getAffineYCoord().toBigInteger().equals(generator.getAffineY()))) {
        throw new InvalidCurveParameterSpecException("Parameters are not those of curve " + oid);
      }
    }
    return new ECParameterSpec(curve, generator, order, cofactor, oid);
  }

  public EllipticCurve getCurve() {
    return (EllipticCurve) super.getCurve();
  }

  /** The OID of the named curve, or null for explicit parameters. */
  public String getOID() {
    return oid;
  }

  ECCurve toBcCurve() {
    return getCurve().toBcCurve(getOrder(), BigInteger.valueOf(getCofactor()));
  }
}
