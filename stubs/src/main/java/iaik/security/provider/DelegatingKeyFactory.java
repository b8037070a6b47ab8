// Stand-in part of the "IAIK" provider (not available): KeyFactory "ECDSA" as ECDSAProxyKeyFactory
// asks for it, handed on to BouncyCastle's (the JDK only has "EC", for fewer curves). It translates EC
// keys of any class, those of the older ECC library (no java.security.interfaces.ECKey) by their encoding.
package iaik.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DelegatingKeyFactory extends KeyFactorySpi {

  private final KeyFactory kf_;

  public DelegatingKeyFactory() throws GeneralSecurityException {
    kf_ = KeyFactory.getInstance("ECDSA", IAIK.target("BC"));
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    return kf_.generatePublic(keySpec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    return kf_.generatePrivate(keySpec);
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    return kf_.getKeySpec(key, keySpec);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ECKey) {
      return kf_.translateKey(key);
    }
    try {
      return (key instanceof PublicKey) ? kf_.generatePublic(new X509EncodedKeySpec(key.getEncoded()))
          : kf_.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException("Not an EC key: " + e.getMessage(), e);
    }
  }
}
