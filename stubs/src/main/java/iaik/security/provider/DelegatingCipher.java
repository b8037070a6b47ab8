// Stand-in part of the "IAIK" provider (not available): a Cipher that hands the work on to a JDK
// or BouncyCastle cipher of the same transformation (Camellia in any mode and padding, from
// BouncyCastle, as CamelliaProxyCipher and CamelliaKWProxyCipher ask for it). Like the provider it
// stands for, it takes any raw secret key: EncryptedKeyImpl.decryptKey names the keys it returns
// after the algorithm URI, which the JDK's AES, DESede and ARCFOUR ciphers refuse.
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
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class DelegatingCipher extends CipherSpi {

  private final String algorithm_;
  private final String provider_;
  private String mode_;
  private Cipher cipher_;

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

  /** A raw secret key re-wrapped under the name the delegate expects. */
  private Key key(Key key) {
    return key instanceof SecretKey && "RAW".equals(key.getFormat())
        ? new SecretKeySpec(key.getEncoded(), algorithm_.split("/")[0]) : key;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    key = key(key);
    if (random == null) {
      cipher_.init(opmode, key);
    } else {
      cipher_.init(opmode, key, random);
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    key = key(key);
    if (random == null) {
      cipher_.init(opmode, key, params);
    } else {
      cipher_.init(opmode, key, params, random);
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    key = key(key);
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
    // Cipher.doFinal() and CipherInputStream hand on a null input; the JDK's Cipher refuses one
    return input == null ? cipher_.doFinal() : cipher_.doFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
      int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return input == null ? cipher_.doFinal(output, outputOffset)
        : cipher_.doFinal(input, inputOffset, inputLen, output, outputOffset);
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

  public static final class AES extends DelegatingCipher {
    public AES() throws GeneralSecurityException { super("AES/CBC/ISO10126Padding", "SunJCE"); }
  }

  public static final class DESede extends DelegatingCipher {
    public DESede() throws GeneralSecurityException { super("DESede/CBC/ISO10126Padding", "SunJCE"); }
  }

  public static final class ARCFour extends DelegatingCipher {
    public ARCFour() throws GeneralSecurityException { super("ARCFOUR/ECB/NoPadding", "SunJCE"); }
  }
}
