// Stand-in part of the "IAIK" provider (not available): KeyAgreement "ESDH" handed on to the JDK's
// "DH", which takes any javax.crypto.interfaces.DHPublicKey, so also iaik.security.dh.ESDHPublicKey.
package iaik.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class DelegatingKeyAgreement extends KeyAgreementSpi {

  private final KeyAgreement ka_;

  protected DelegatingKeyAgreement(String algorithm, String provider) throws GeneralSecurityException {
    ka_ = KeyAgreement.getInstance(algorithm, IAIK.target(provider));
  }

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    ka_.init(key, random);
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    ka_.init(key, params, random);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
    return ka_.doPhase(key, lastPhase);
  }

  protected byte[] engineGenerateSecret() {
    return ka_.generateSecret();
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
    return ka_.generateSecret(sharedSecret, offset);
  }

  protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
    return ka_.generateSecret(algorithm);
  }

  public static final class ESDH extends DelegatingKeyAgreement {
    public ESDH() throws GeneralSecurityException { super("DH", "SunJCE"); }
  }
}
