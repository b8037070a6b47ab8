// Stand-in (ECC library, newer API): an EC public key (domain parameters and point W); a
// java.security.interfaces.ECPublicKey, so JDK and BouncyCastle signatures accept it.
package iaik.security.ec.common;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECCurve;

public class ECPublicKey implements java.security.interfaces.ECPublicKey {

  private static final long serialVersionUID = 1L;

  private final ECParameterSpec params;

  private final ECPoint w;

  /** @throws IllegalArgumentException if w is not a point of the parameters' curve. */
  public ECPublicKey(ECParameterSpec params, ECPoint w) {
    if (params == null || w == null || w == ECPoint.POINT_INFINITY) {
      throw new IllegalArgumentException("Parameters and a finite point W must be given.");
    }
    params.toBcCurve().validatePoint(w.getAffineX(), w.getAffineY());
    this.params = params;
    this.w = w;
  }

  public ECParameterSpec getParams() {
    return params;
  }

  public ECPoint getW() {
    return w;
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return "X.509";
  }

  /** SubjectPublicKeyInfo; named curves are given by OID, others by explicit parameters. */
  public byte[] getEncoded() {
    ECCurve c = params.toBcCurve();
    X962Parameters x962;
    if (params.getOID() != null) {
      x962 = new X962Parameters(new ASN1ObjectIdentifier(params.getOID()));
    } else {
      ECPoint g = params.getGenerator();
      x962 = new X962Parameters(new X9ECParameters(c,
          new X9ECPoint(c.createPoint(g.getAffineX(), g.getAffineY()), false), params.getOrder(),
          BigInteger.valueOf(params.getCofactor()), params.getCurve().getSeed()));
    }
    try {
      return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, x962),
          c.createPoint(w.getAffineX(), w.getAffineY()).getEncoded(false)).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof java.security.interfaces.ECPublicKey)) {
      return false;
    }
    java.security.interfaces.ECPublicKey other = (java.security.interfaces.ECPublicKey) obj;
    java.security.spec.ECParameterSpec op = other.getParams();
    return w.equals(other.getW()) && op != null && params.getCurve().equals(op.getCurve())
        && params.getGenerator().equals(op.getGenerator()) && params.getOrder().equals(op.getOrder())
        && params.getCofactor() == op.getCofactor();
  }

  public int hashCode() {
    return w.hashCode() ^ params.getOrder().hashCode();
  }
}
