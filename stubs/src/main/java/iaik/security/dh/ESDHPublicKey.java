// Stand-in for the maker's ESDH public key (not available): a DHPublicKey whose getParams() is an
// ESDHParameterSpec, as DHKeyValueImpl marshals it and KeyValueImpl/XencDOMStructure load it by
// name. Made by KeyFactory "ESDH"; encoded as X.509 SubjectPublicKeyInfo (X9.42 dhpublicnumber
// when q is known, PKCS#3 dhKeyAgreement otherwise) with BouncyCastle's ASN.1.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class ESDHPublicKey implements DHPublicKey {

  private final BigInteger y_;
  private final ESDHParameterSpec params_;

  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    y_ = y;
    params_ = params;
  }

  public BigInteger getY() {
    return y_;
  }

  /** Always an ESDHParameterSpec. */
  public DHParameterSpec getParams() {
    return params_;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    ASN1ObjectIdentifier oid;
    ASN1Encodable params;
    if (params_.getQ() != null) {
      byte[] seed = params_.getSeed();
      ValidationParams vp = (seed == null) ? null : new ValidationParams(seed, params_.getPGenCounter());
      oid = X9ObjectIdentifiers.dhpublicnumber;
      params = new DomainParameters(params_.getP(), params_.getG(), params_.getQ(), null, vp);
    } else {
      oid = PKCSObjectIdentifiers.dhKeyAgreement;
      params = new DHParameter(params_.getP(), params_.getG(), 0);
    }
    try {
      return new SubjectPublicKeyInfo(new AlgorithmIdentifier(oid, params), new ASN1Integer(y_))
          .getEncoded("DER");
    } catch (IOException e) {
      return null;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof Key) && "X.509".equals(((Key) obj).getFormat())
        && Arrays.equals(getEncoded(), ((Key) obj).getEncoded());
  }

  public int hashCode() {
    return y_.hashCode();
  }
}
