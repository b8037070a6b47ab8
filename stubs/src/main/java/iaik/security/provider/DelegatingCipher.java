// Stand-in part of the "IAIK" provider (not available): a Cipher that hands the work on to a JDK
// or BouncyCastle cipher of the same transformation (Camellia in any mode and padding, from
// BouncyCastle, as CamelliaProxyCipher and CamelliaKWProxyCipher ask for it).
package iaik.security.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class DelegatingCipher extends CipherSpi {

  private final String algorithm_;
  private final String provider_;
  private String mode_;
  protected Cipher cipher_;

  protected DelegatingCipher(String algorithm, String provider) throws GeneralSecurityException {
    algorithm_ = algorithm;
    provider_ = provider;
    cipher_ = Cipher.getInstance(algorithm, IAIK.target(provider));
  }

  /** The JCA sets the mode, then the padding, of a transformation "alg/mode/padding". */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    mode_ = mode;
  }

  /** Mode and padding from the caller's transformation pick the delegate anew. */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    try {
      cipher_ = Cipher.getInstance(algorithm_ + "/" + (mode_ == null ? "ECB" : mode_) + "/" + padding,
          IAIK.target(provider_));
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchPaddingException(e.getMessage());
    }
  }

  protected int engineGetBlockSize() {
    return cipher_.getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher_.getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return cipher_.getIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    return cipher_.getParameters();
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    if (random == null) {
      cipher_.init(opmode, key);
    } else {
      cipher_.init(opmode, key, random);
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (random == null) {
      cipher_.init(opmode, key, params);
    } else {
      cipher_.init(opmode, key, params, random);
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (random == null) {
      cipher_.init(opmode, key, params);
    } else {
      cipher_.init(opmode, key, params, random);
    }
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher_.update(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
      int outputOffset) throws ShortBufferException {
    return cipher_.update(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    return cipher_.doFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
      int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher_.doFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    return cipher_.wrap(key);
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }

  public static final class Camellia extends DelegatingCipher {
    public Camellia() throws GeneralSecurityException { super("Camellia", "BC"); }
  }
}
