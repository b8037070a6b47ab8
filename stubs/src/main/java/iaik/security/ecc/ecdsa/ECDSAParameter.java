// Stand-in (ECC library, older API): validated ECDSA domain parameters (curve, base point G on it, order r,
// cofactor k, seed s, curve OID) built from an ECCParameterSpec.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.security.provider.IAIK;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.util.BigIntegers;

/**
 * Checks the domain parameters in an ECCParameterSpec: it rejects a null spec and a non-positive
 * order or cofactor, then builds the curve and checks that G lies on it. Cofactors over 31 bits
 * reach the curve as 0 (not known). Field-element IllegalArgumentExceptions become ECCException.
 * toJdkSpec gives the JDK parameters, with BouncyCastle's ECNamedCurveSpec when an OID is set and
 * cofactor 1 when none is set.
 */
public class ECDSAParameter implements ECDSAParams {

  private final ECPoint g;

  private final BigInteger r, k, s;

  private final String oid;

  /** @throws ECCException if the parameters are missing, out of range, or G is not on the curve. */
  public ECDSAParameter(ECCParameterSpec spec) throws ECCException {
    if (spec == null) {
      throw new ECCException("No domain parameters.");
    }
    r = spec.getR();
    k = spec.getK();
    if (r == null || r.signum() <= 0 || (k != null && k.signum() <= 0)) {
      throw new ECCException("Order or cofactor out of range.");
    }
    try {
      EllipticCurve curve = ECGroupFactory.getInstance().getCurve(spec.getA(), spec.getB(), r,
          (k == null || k.bitLength() > 31) ? 0 : k.intValue());
      g = curve.newPoint(new AffineCoordinate(spec.getGx(), spec.getGy()));
    } catch (IllegalArgumentException e) {
      throw new ECCException(e.getMessage());
    }
    s = spec.getS();
    oid = spec.getOID();
  }

  public ECPoint getG() {
    return g;
  }

  public BigInteger getR() {
    return r;
  }

  public BigInteger getK() {
    return k;
  }

  public BigInteger getS() {
    return s;
  }

  public String getOID() {
    return oid;
  }

  /** The same parameters as JDK parameters (BouncyCastle's ECNamedCurveSpec for named curves). */
  java.security.spec.ECParameterSpec toJdkSpec() {
    EllipticCurve curve = g.getCurve();
    Field field = curve.getField();
    ECField jdkField;
    if (field.getFieldId() == Field.PRIME_FIELD) {
      jdkField = new ECFieldFp(field.getSize());
    } else {
      BinaryField bf = (BinaryField) field;
      jdkField = new ECFieldF2m(bf.getOrder(), BinaryField.toBigInteger(bf.getIrreduciblePolynomial()));
    }
    java.security.spec.EllipticCurve c = new java.security.spec.EllipticCurve(jdkField,
        curve.getA().toBigInt(), curve.getB().toBigInt(), (s == null) ? null : BigIntegers.asUnsignedByteArray(s));
    java.security.spec.ECPoint jdkG = toJdkPoint(g);
    BigInteger h = (k == null) ? BigInteger.ONE : k;
    if (oid != null) {
      String name = ECNamedCurveTable.getName(new ASN1ObjectIdentifier(oid));
      return new ECNamedCurveSpec(name != null ? name : oid, c, jdkG, r, h);
    }
    return new java.security.spec.ECParameterSpec(c, jdkG, r, h.intValue());
  }

  static java.security.spec.ECPoint toJdkPoint(ECPoint p) {
    AffineCoordinate xy = p.getCoordinates().toAffine();
    return new java.security.spec.ECPoint(xy.getX().toBigInt(), xy.getY().toBigInt());
  }

  static KeyFactory bcKeyFactory() {
    try {
      return KeyFactory.getInstance("EC", IAIK.target("BC"));
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
  }
}
