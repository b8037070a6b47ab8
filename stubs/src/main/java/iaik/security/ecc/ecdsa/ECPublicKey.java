// Stand-in (ECC library, older API): an ECDSA public key (domain parameters and point W).
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.GeneralSecurityException;
import java.security.spec.ECPublicKeySpec;

public class ECPublicKey implements ECDSAPublicKey {

  private static final long serialVersionUID = 1L;

  private final ECDSAParameter params;

  private final ECPoint w;

  /** @throws ECCException if w is not a finite point of the parameters' curve. */
  public ECPublicKey(ECDSAParameter params, ECPoint w) throws ECCException {
    if (params == null || w == null) {
      throw new ECCException("Parameters and point must be given.");
    }
    if (!w.getCurve().equals(params.getG().getCurve()) || w.isInfinity()) {
      throw new ECCException("Point is not a finite point of the parameters' curve.");
    }
    this.params = params;
    this.w = w;
  }

  public ECDSAParams getParameter() {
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
    try {
      return ECDSAParameter.bcKeyFactory().generatePublic(
          new ECPublicKeySpec(ECDSAParameter.toJdkPoint(w), params.toJdkSpec())).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /** Same point W, base point G (and so curve), order and cofactor; seed and OID are not compared. */
  public boolean equals(Object obj) {
    if (!(obj instanceof ECDSAPublicKey)) {
      return false;
    }
    ECDSAPublicKey other = (ECDSAPublicKey) obj;
    ECDSAParams op = other.getParameter();
    return w.equals(other.getW()) && op != null && params.getG().equals(op.getG())
        && params.getR().equals(op.getR()) && (params.getK() == null ? op.getK() == null : params.getK().equals(op.getK()));
  }

  public int hashCode() {
    return w.hashCode();
  }
}
