// Stand-in (ECC library, older API): domain parameters of the standard named curves by name or OID, taken
// from BouncyCastle's curve tables.
package iaik.security.ecc.parameter;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.field.PolynomialExtensionField;

public final class ECCParameterFactory {

  private static final ECCParameterFactory INSTANCE = new ECCParameterFactory();

  private ECCParameterFactory() {
  }

  public static ECCParameterFactory getInstance() {
    return INSTANCE;
  }

  /** Parameters of the curve with this name (e.g. "secp256r1", "P-256", "sect163k1"), null if unknown. */
  public ECCParameterSpec getParameterByName(String name) {
    if (name == null) {
      return null;
    }
    X9ECParameters x9 = ECNamedCurveTable.getByName(name);
    ASN1ObjectIdentifier oid = ECNamedCurveTable.getOID(name);
    return (x9 == null || oid == null) ? null : toSpec(x9, oid.getId());
  }

  /** Parameters of the curve with this OID (dotted form), null if unknown or malformed. */
  public ECCParameterSpec getParameterByOID(String oid) {
    ASN1ObjectIdentifier id = (oid == null) ? null : ASN1ObjectIdentifier.tryFromID(oid);
    X9ECParameters x9 = (id == null) ? null : ECNamedCurveTable.getByOID(id);
    return (x9 == null) ? null : toSpec(x9, id.getId());
  }

  private static ECCParameterSpec toSpec(X9ECParameters x9, String oid) {
    ECCurve c = x9.getCurve();
    ECPoint g = x9.getG().normalize();
    BigInteger a = c.getA().toBigInteger(), b = c.getB().toBigInteger();
    BigInteger gx = g.getAffineXCoord().toBigInteger(), gy = g.getAffineYCoord().toBigInteger();
    if (ECAlgorithms.isFpCurve(c)) {
      BigInteger seed = x9.getSeed() == null ? null : new BigInteger(1, x9.getSeed());
      return new ECCParameterSpec(c.getField().getCharacteristic(), x9.getH(), x9.getN(), seed, null, a, b, gx, gy,
          oid);
    }
    BigInteger poly = BigInteger.ZERO;
    int[] exponents = ((PolynomialExtensionField) c.getField()).getMinimalPolynomial().getExponentsPresent();
    for (int i = 0; i < exponents.length; i++) {
      poly = poly.setBit(exponents[i]);
    }
    return new ECCParameterSpec(BinaryField.toWords(poly), x9.getH(), x9.getN(), BinaryField.toWords(a),
        BinaryField.toWords(b), BinaryField.toWords(gx), BinaryField.toWords(gy), oid);
  }
}
