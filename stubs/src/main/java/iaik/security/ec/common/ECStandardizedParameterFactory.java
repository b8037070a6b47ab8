// Stand-in (ECC library, newer API): domain parameters of the standard named curves (SEC, NIST, X9.62,
// Brainpool, ...) by name or OID, taken from BouncyCastle's curve tables.
package iaik.security.ec.common;

import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.field.PolynomialExtensionField;

public final class ECStandardizedParameterFactory {

  private ECStandardizedParameterFactory() {
  }

  /** Parameters of the curve with this name (e.g. "secp256r1", "P-256", "sect163k1"), null if unknown. */
  public static ECParameterSpec getParametersByName(String name) {
    if (name == null) {
      return null;
    }
    X9ECParameters x9 = ECNamedCurveTable.getByName(name);
    ASN1ObjectIdentifier oid = ECNamedCurveTable.getOID(name);
    return (x9 == null || oid == null) ? null : toSpec(x9, oid.getId());
  }

  /** Parameters of the curve with this OID (dotted form), null if unknown or malformed. */
  public static ECParameterSpec getParametersByOID(String oid) {
    ASN1ObjectIdentifier id;
    try {
      id = new ASN1ObjectIdentifier(oid);
    } catch (RuntimeException e) {
      return null;
    }
    X9ECParameters x9 = ECNamedCurveTable.getByOID(id);
    return (x9 == null) ? null : toSpec(x9, id.getId());
  }

  private static ECParameterSpec toSpec(X9ECParameters x9, String oid) {
    ECCurve c = x9.getCurve();
    org.bouncycastle.math.ec.ECPoint g = x9.getG().normalize();
    try {
      Field field;
      if (ECAlgorithms.isFpCurve(c)) {
        field = PrimeFieldByPrimeFactory.getField(c.getField().getCharacteristic());
      } else {
        BigInteger poly = BigInteger.ZERO;
        int[] exponents = ((PolynomialExtensionField) c.getField()).getMinimalPolynomial().getExponentsPresent();
        for (int i = 0; i < exponents.length; i++) {
          poly = poly.setBit(exponents[i]);
        }
        field = BinaryFieldByIrreducibleFactory.getField(poly);
      }
      EllipticCurve curve = EllipticCurve.getCurve(field, c.getA().toBigInteger(), c.getB().toBigInteger(),
          x9.getN(), x9.getSeed());
      return ECParameterSpec.getParameterSpec(curve,
          new ECPoint(g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger()),
          x9.getN(), x9.getH().intValue(), oid, null);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Curve table entry " + oid + " rejected: " + e.getMessage());
    }
  }
}
