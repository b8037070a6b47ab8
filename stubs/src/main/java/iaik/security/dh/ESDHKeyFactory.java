// Stand-in for the maker's ESDH key factory (not available), registered as KeyFactory "ESDH" of
// the "IAIK" provider: public keys from ESDHPublicKeySpec (as DHKeyValueImpl gives it) and DH public
// keys translated become ESDHPublicKey; anything else is handed on to the JDK's "DH".
package iaik.security.dh;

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

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class ESDHKeyFactory extends KeyFactorySpi {

  private final KeyFactory dh_;

  public ESDHKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    dh_ = KeyFactory.getInstance("DH", "SunJCE");
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (!(keySpec instanceof ESDHPublicKeySpec)) {
      throw new InvalidKeySpecException("Unsupported key spec " + keySpec);
    }
    ESDHPublicKeySpec s = (ESDHPublicKeySpec) keySpec;
    if (s.getY() == null || s.getP() == null || s.getG() == null) {
      throw new InvalidKeySpecException("ESDH public key needs Public, P and Generator");
    }
    return new ESDHPublicKey(s.getY(),
        new ESDHParameterSpec(s.getP(), s.getQ(), s.getG(), s.getSeed(), s.getCounter()));
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    return dh_.generatePrivate(keySpec);
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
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
