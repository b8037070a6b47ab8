// Stand-in for the maker's ESDH key factory (not available), registered as KeyFactory "ESDH" of
// the "IAIK" provider: public keys from ESDHPublicKeySpec (as DHKeyValueImpl gives it), from
// DHPublicKeySpec or X.509 encoding become ESDHPublicKey; private keys are handed on to the JDK's "DH".
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class ESDHKeyFactory extends KeyFactorySpi {

  private final KeyFactory dh_;

  public ESDHKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    dh_ = KeyFactory.getInstance("DH", "SunJCE");
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec instanceof ESDHPublicKeySpec) {
      ESDHPublicKeySpec s = (ESDHPublicKeySpec) keySpec;
      return newKey(s.getY(), new ESDHParameterSpec(s.getP(), s.getQ(), s.getG(), s.getSeed(), s.getCounter()));
    }
    if (keySpec instanceof DHPublicKeySpec) {
      DHPublicKeySpec s = (DHPublicKeySpec) keySpec;
      return newKey(s.getY(), new ESDHParameterSpec(s.getP(), null, s.getG(), null, 0));
    }
    if (keySpec instanceof X509EncodedKeySpec) {
      return decode(((X509EncodedKeySpec) keySpec).getEncoded());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + keySpec);
  }

  private static ESDHPublicKey newKey(BigInteger y, ESDHParameterSpec params) throws InvalidKeySpecException {
    if (y == null || params.getP() == null || params.getG() == null) {
      throw new InvalidKeySpecException("ESDH public key needs Public, P and Generator");
    }
    return new ESDHPublicKey(y, params);
  }

  private static ESDHPublicKey decode(byte[] encoded) throws InvalidKeySpecException {
    try {
      SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encoded);
      BigInteger y = ASN1Integer.getInstance(spki.parsePublicKey()).getValue();
      ASN1ObjectIdentifier oid = spki.getAlgorithm().getAlgorithm();
      ASN1Encodable params = spki.getAlgorithm().getParameters();
      if (X9ObjectIdentifiers.dhpublicnumber.equals(oid)) {
        DomainParameters dp = DomainParameters.getInstance(params);
        ValidationParams vp = dp.getValidationParams();
        return newKey(y, new ESDHParameterSpec(dp.getP(), dp.getQ(), dp.getG(),
            (vp == null) ? null : vp.getSeed(), (vp == null) ? 0 : vp.getPgenCounter().intValue()));
      }
      if (PKCSObjectIdentifiers.dhKeyAgreement.equals(oid)) {
        DHParameter dp = DHParameter.getInstance(params);
        return newKey(y, new ESDHParameterSpec(dp.getP(), null, dp.getG(), null, 0));
      }
      throw new InvalidKeySpecException("Not a DH public key: " + oid);
    } catch (IOException e) {
      throw new InvalidKeySpecException(e.getMessage());
    } catch (RuntimeException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    return dh_.generatePrivate(keySpec);
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    if (key instanceof ESDHPublicKey) {
      ESDHPublicKey k = (ESDHPublicKey) key;
      ESDHParameterSpec p = (ESDHParameterSpec) k.getParams();
      if (keySpec.isAssignableFrom(ESDHPublicKeySpec.class)) {
        return new ESDHPublicKeySpec(k.getY(), p.getP(), p.getQ(), p.getG(), p.getSeed(), p.getPGenCounter());
      }
      if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
        return new X509EncodedKeySpec(k.getEncoded());
      }
      throw new InvalidKeySpecException("Unsupported key spec " + keySpec.getName());
    }
    return dh_.getKeySpec(key, keySpec);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ESDHPublicKey) {
      return key;
    }
    if (key instanceof DHPublicKey) {
      DHParameterSpec p = ((DHPublicKey) key).getParams();
      return new ESDHPublicKey(((DHPublicKey) key).getY(), new ESDHParameterSpec(p.getP(), null, p.getG(), null, 0));
    }
    return dh_.translateKey(key);
  }
}
