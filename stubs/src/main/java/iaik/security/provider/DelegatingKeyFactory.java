// Stand-in part of the "IAIK" provider (not available): KeyFactory "ECDSA" as ECDSAProxyKeyFactory
// asks for it, handed on to BouncyCastle's (the JDK only has "EC", for fewer curves).
package iaik.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class DelegatingKeyFactory extends KeyFactorySpi {

  private final KeyFactory kf_;

  protected DelegatingKeyFactory(String algorithm, String provider) throws GeneralSecurityException {
    kf_ = KeyFactory.getInstance(algorithm, IAIK.target(provider));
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
    return kf_.translateKey(key);
  }

  public static final class ECDSA extends DelegatingKeyFactory {
    public ECDSA() throws GeneralSecurityException { super("ECDSA", "BC"); }
  }
}
