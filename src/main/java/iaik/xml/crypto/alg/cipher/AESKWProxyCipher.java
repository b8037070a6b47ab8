/*
 * Wraps and unwraps keys in the manner of the NIST key wrap algorithm, working in 8-byte blocks on
 * top of a raw block cipher held in cipher_. The three engineInit overloads record the direction
 * in opmode_, with wrap mapped to encrypt and unwrap to decrypt. engineUpdate only buffers its
 * input into buffer_, and engineDoFinal then runs the whole wrap or unwrap at once. engineWrap and
 * engineUnwrap pass a key's encoding, or a wrapped blob, through engineDoFinal, so init must come
 * first. Wrapping n input blocks gives n+1 output blocks.
 */
package iaik.xml.crypto.alg.cipher;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class AESKWProxyCipher extends iaik.xml.crypto.alg.cipher.ProxyCipher {
  
  /**
   * Default initial value of the NIST key wrap algorithm, used as
   * integrity check value of wrapped keys.
   */
  public static final byte[] NIST_KEY_WRAP_IV = { (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
    (byte) 0xa6, (byte) 0xa6, (byte) 0xa6 };

  public AESKWProxyCipher ()
    throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException {
    super();
  }

  /**
   * Names the unpadded ECB transformation for this proxy; every cipher_.doFinal call in
   * engineDoFinal passes exactly one 16-byte block.
   */
  protected String getCipherName() {
    return "AES/ECB/NoPadding";
  }

  /**
   * Collects the data passed to engineUpdate until engineDoFinal runs; it is reset once its
   * contents are consumed, so each doFinal processes one whole message.
   */
  protected ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();
  
  /**
   * Direction used by engineDoFinal, set by engineInit; wrap and unwrap calls store the mapped
   * encrypt or decrypt value here.
   */
  protected int opmode_;

  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
    SecureRandom random) throws InvalidKeyException,
    InvalidAlgorithmParameterException
  {
    // The mapped value, not the caller's mode, is also passed to the superclass init, so the
    // underlying ECB cipher sees encrypt or decrypt for wrap and unwrap.
    switch (opmode) {
      // wrapping is done in encrypt mode, unwrapping in decrypt mode
      case Cipher.WRAP_MODE:
        opmode_ = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode_ = Cipher.DECRYPT_MODE;
        break;
      default:
        opmode_ = opmode;
    }
    super.engineInit(opmode_, key, params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
    SecureRandom random) throws InvalidKeyException,
    InvalidAlgorithmParameterException
  {
    // Same mode mapping as the AlgorithmParameters overload; the parameter spec is passed on
    // unchanged.
    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode_ = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode_ = Cipher.DECRYPT_MODE;
        break;
      default:
        opmode_ = opmode;
    }
    super.engineInit(opmode_, key, params, random);
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Same mode mapping, for initialisation without parameters.
    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode_ = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode_ = Cipher.DECRYPT_MODE;
        break;
      default:
        opmode_ = opmode;
    }
    super.engineInit(opmode_, key, random);
  }

  /**
   * Runs the wrapped bytes through engineDoFinal in the mode set at init, then rebuilds a Key of
   * the requested type and algorithm from the recovered bytes with Util.decodeKey; block-size and
   * padding failures are rethrown as InvalidKeyException.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
    int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] decipherBytes;
    try {
      decipherBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException(e.getMessage());
    }
    catch (BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
    return iaik.utils.Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm,
      decipherBytes);
  }

  /**
   * Wraps the key's encoded form, which must be a multiple of 8 bytes: a 16-byte AES key gives a
   * 24-byte result, while other lengths raise IllegalBlockSizeException, rethrown as
   * InvalidKeyException.
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
    InvalidKeyException
  {
    byte[] encodedKey = key.getEncoded();
    try {
      return engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException(e.getMessage());
    }
    catch (BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /**
   * Only buffers the input, so it returns null even when whole blocks are available; all output
   * comes from engineDoFinal.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    buffer_.write(input, inputOffset, inputLen);
    return null;
  }

  /**
   * Buffers like the other update, writing nothing and reporting 0 output bytes.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset) throws ShortBufferException
  {
    buffer_.write(input, inputOffset, inputLen);
    return 0;
  }

  /**
   * Treats the buffered data plus this input as one message; with an empty buffer the input range
   * is used directly and copied only when it is a sub-range.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
    byte[] in;
    if (buffer_.size() == 0) {
      if ((inputOffset == 0) && (inputLen == input.length)) {
        in = input;
      }
      else {
        in = new byte[inputLen];
        System.arraycopy(input, inputOffset, in, 0, inputLen);
      }
    }
    else {
      // doFinal() without arguments hands in null to finish what update buffered
      if (input != null) buffer_.write(input, inputOffset, inputLen);
      in = buffer_.toByteArray();
      buffer_.reset();
    }
    // Both directions work on 8-byte blocks, so a 20-byte input, for example, is rejected.
    if (in == null || in.length % 8 != 0) {
      throw new IllegalBlockSizeException();
    }
    byte[] result;
    // Wrap: with n = 2 (a 16-byte key) the loops run t = 1..12, and the result is 24 bytes holding
    // the final A followed by R[1] and R[2].
    if (opmode_ ==  Cipher.ENCRYPT_MODE || opmode_ ==  Cipher.WRAP_MODE) {
      final byte[] tempA = new byte[8];
      byte[] tempB = new byte[16];
      final int numberOfBlocks = in.length / 8;
      final int numberOfOps = 6 * numberOfBlocks;
      byte[][] tempR = new byte[numberOfBlocks][8];
      // With one input block, a single 16-byte cipher_ call yields the result directly, without
      // the six rounds.
      if (in.length == 8) {
        // a single block is encrypted together with the IV
        System.arraycopy(NIST_KEY_WRAP_IV, 0, tempB, 0, NIST_KEY_WRAP_IV.length);
        System.arraycopy(in, 0, tempB, NIST_KEY_WRAP_IV.length, in.length);
        result = cipher_.doFinal(tempB);
      } else {
        // 1) Initialize variables
        System.arraycopy(NIST_KEY_WRAP_IV, 0, tempA, 0, NIST_KEY_WRAP_IV.length);
        for (int i = 0; i < numberOfBlocks;i++) {
          System.arraycopy(in, i * 8, tempR[i], 0, 8);
        }
        // 2) begin calculation
        for (int j = 0; j < 6; j++) {
          // t counts the steps from 1 to 6n in order; it is placed in an 8-byte block through the
          // int pair {0, t} and then xored into the left half of each cipher output.
          for (int i = 1; i <= numberOfBlocks; i++) {
            final int t = i + j * numberOfBlocks;
            int[] tInt = {0,t};
            byte[] tBytes = new byte[8];
            // bitwise expansion from int to bytes
            iaik.utils.CryptoUtils.spreadIntsToBytes(tInt,0,tBytes,0,tInt.length);
            byte[] concTemp = new byte[16];
            // A | R[i]
            System.arraycopy(tempA, 0, concTemp, 0, tempA.length);
            System.arraycopy(tempR[i-1], 0, concTemp, tempA.length, tempR[i-1].length);
            // One block-cipher call per step, on the 16 bytes A | R[i].
            tempB = cipher_.doFinal(concTemp);
            // A = MSB(64, B) xor t
            byte[] msbB = new byte[8];
            byte[] lsbB = new byte[8];
            System.arraycopy(tempB, 0, msbB, 0, 8);
            iaik.utils.CryptoUtils.xorBlock(tBytes, msbB, tempA);
            // R[i] = LSB(64, B)
            System.arraycopy(tempB, 8, tempR[i-1], 0, 8);
          }
        }
        // 3) output results
        result = new byte[(numberOfBlocks + 1) * 8];
        // Output layout: A first, then R[1] to R[n] in order, each 8 bytes.
        System.arraycopy(tempA, 0, result, 0, 8);
        for (int i = 0; i < numberOfBlocks;i++) {
          System.arraycopy(tempR[i], 0, result, 8 * (i + 1), 8);
        }
      }
    } else {
      // inverse cipher; the input holds at least the check value and one block
      if (in.length < 16) {
        throw new IllegalBlockSizeException();
      }
      result = null;
      Key returnKey = null;
      final byte[] tempA = new byte[8];
      byte[] tempB = new byte[16];
      // Unwrap: the first 8 bytes are A and the rest are n blocks of R; a 24-byte input gives n =
      // 2 and a 16-byte result.
      final int numberOfBlocks = in.length / 8 - 1;
      byte[][] tempR = new byte[numberOfBlocks][8];
      result = new byte[numberOfBlocks * 8];
      // A 16-byte input is the single-block case: one decryption of the whole block, whose right
      // half is the plaintext.
      if (in.length == 16) {
        // 1.)
        tempB = cipher_.doFinal(in);
        // 2)
        if (iaik.utils.CryptoUtils.compareBlock(tempB, 0, NIST_KEY_WRAP_IV, 0, 8) >= 0) {
          throw new BadPaddingException();
        }
        // 3)
        System.arraycopy(tempB, 8, result, 0, 8);
      } else {
        // 1) Initialize variables
        System.arraycopy(in, 0, tempA, 0, 8);
        for (int i = 0; i < numberOfBlocks; i++) {
          System.arraycopy(in, 8 * (i + 1), tempR[i], 0, 8);
        }
        // 2) Calculate intermediate value
        for (int j = 5; j >= 0; j--) {
          // Steps run in the reverse order of wrapping, with t going from 6n down to 1 (12 to 1
          // for n = 2), so each step undoes the matching wrap step.
          for (int i = numberOfBlocks; i > 0; i--) {
          final int t = i + j * numberOfBlocks;
          int[] tInt = {0,t};
          byte[] tBytes = new byte[8];
          // bitwise expansion from int to bytes
          iaik.utils.CryptoUtils.spreadIntsToBytes(tInt,0,tBytes,0,tInt.length);
          // A xor t
          final byte[] dst = new byte[8];
          // Writes A xor t into dst and leaves tempA unchanged until it is overwritten by the
          // decryption below.
          iaik.utils.CryptoUtils.xorBlock(tBytes, tempA, dst);
          final byte[] concTemp = new byte[16];
          // (A xor t) | R[i]
          System.arraycopy(dst, 0, concTemp, 0, 8);
          System.arraycopy(tempR[i - 1], 0, concTemp, 8, 8);
          // Decrypts (A xor t) | R[i]; the left half becomes the new A and the right half the new
          // R[i].
          tempB = cipher_.doFinal(concTemp);
          // split back into A and R[i]
          System.arraycopy(tempB, 0, tempA, 0, 8);
          System.arraycopy(tempB, 8, tempR[i - 1], 0, 8);
          }
        }
        // 3)
        if (iaik.utils.CryptoUtils.compareBlock(tempA, NIST_KEY_WRAP_IV) >= 0) {
          throw new BadPaddingException();
        }
        // After all rounds, R[1] to R[n] hold the unwrapped data and are copied out in order.
        for (int i = 0; i < numberOfBlocks; i++) {
          System.arraycopy(tempR[i], 0, result, 8 * i, 8);
        }
      }
    }
    return result;
}

  /**
   * Array-output form: writes engineDoFinal's result at outputOffset and returns its length; a
   * 24-byte result needs output.length - outputOffset of at least 24, otherwise
   * ShortBufferException is thrown.
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset) throws ShortBufferException,
    IllegalBlockSizeException, BadPaddingException
  {
    byte[] result = engineDoFinal(input, inputOffset, inputLen);
    if (result == null)
      return 0;

    if (result.length > output.length - outputOffset) {
      throw new ShortBufferException();
    }

    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }

  /**
   * Key size in bits from the encoded secret key length, so 32 bytes give 256; keys that are not
   * SecretKey instances are refused.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof SecretKey) {
      return key.getEncoded().length << 3;
    }

    throw new InvalidKeyException("Not a AES key.");
  }

}
