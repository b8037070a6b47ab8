/*
 * Adds inline IV handling to a proxied block cipher held in cipher_. In encrypt mode, the IV
 * chosen by cipher_ is emitted in front of the first output of engineUpdate or engineDoFinal. In
 * decrypt or unwrap mode, the first ivLength_ input bytes are collected into iv_, and once they
 * are complete readIV initialises cipher_ with them before any ciphertext is passed on. ivPos_
 * tracks progress through the IV and is set by engineInit, which must come before any data call.
 * When IV parameters are given at init, ivPos_ starts at ivLength_ and nothing is read or written.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public abstract class BlockCipherProxyCipher
  extends iaik.xml.crypto.alg.cipher.ProxyCipher 
{
  
  /**
   * Mode from the last engineInit; decrypt and unwrap mean the IV is read from the input, while
   * other modes mean it is written to the output.
   */
  protected int opmode_;
    
  /**
   * IV bytes: those supplied at init, those taken from cipher_ when encrypting, or the buffer that
   * readIV fills when decrypting.
   */
  protected byte[] iv_;
  
  /**
   * Number of IV bytes already read or written; while it is below ivLength_, the data methods
   * handle IV bytes first.
   */
  protected int ivPos_;
  
  /**
   * IV length; 0 turns off all inline IV handling.
   */
  protected int ivLength_;
  
  /**
   * Kept together with random_ so that readIV can initialise cipher_ once the IV has arrived.
   */
  protected Key key_;
  
  protected SecureRandom random_;
  
  /**
   * @throws NoSuchProviderException 
   * @throws NoSuchAlgorithmException 
   * @throws NoSuchPaddingException 
   * 
   */
  public BlockCipherProxyCipher ()
    throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException
  {
    super();
  }
  
  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(java.security.AlgorithmParameters)
   */
  protected void engineInit(
    int opmode, Key key, AlgorithmParameters params, SecureRandom rand)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    opmode_ = opmode;
    key_ = key;
    random_ = rand;
    // When parameters are given, the IV is taken from them and ivPos_ is set to its length, so the
    // IV is neither read from nor written into the data; without parameters, the three-argument
    // init decides the IV.
    if (params != null) {
      IvParameterSpec ivSpec;
      try {
        ivSpec =
          (IvParameterSpec) params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        // Parameters that cannot yield an IvParameterSpec are refused.
        throw new InvalidAlgorithmParameterException(
          "AlgorithmParameters " + 
          params.getClass().getName() + " not supported.");
      }
      iv_ = ivSpec.getIV();
      ivLength_ = iv_.length;
      ivPos_ = iv_.length;
      super.engineInit(opmode, key, params, rand);
    }
    else {
      engineInit(opmode, key, rand);
    }
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(java.security.spec.AlgorithmParameterSpec)
   */
  protected void engineInit(
    int opmode, Key key, AlgorithmParameterSpec params, SecureRandom rand)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    opmode_ = opmode;
    key_ = key;
    random_ = rand;
    if (params != null) {
      // Only an IvParameterSpec is accepted; it is used as in the AlgorithmParameters overload,
      // with the IV marked as already handled.
      if (params instanceof IvParameterSpec) {
        iv_ = ((IvParameterSpec) params).getIV();
        ivLength_ = iv_.length;
        ivPos_ = iv_.length;
        super.engineInit(opmode, key, params, rand);
      }
      else {
        throw new InvalidAlgorithmParameterException(
          "AlgorithmParameter " + 
          IvParameterSpec.class.getName() + " not required.");
      }
    }
    else {
      engineInit(opmode, key, rand);
    }
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(java.security.Key)
   */
  protected void engineInit(int opmode, Key key, SecureRandom rand)
    throws InvalidKeyException
  {
    opmode_ = opmode;
    key_ = key;
    random_ = rand;
    // Decrypt without parameters: the IV is still unknown, so cipher_ is initialised with a
    // placeholder IV one block long, ivLength_ is taken from it, and ivPos_ = 0 makes the next
    // input bytes fill iv_.
    if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
      // cipher_ must exist before its block size can be read.
      if (cipher_ == null) {
        super.getInstance(opmode);
      }
      iv_ = new byte[cipher_.getBlockSize()];
      IvParameterSpec ivSpec = new IvParameterSpec(iv_);
      try {
        super.engineInit(opmode, key, ivSpec, rand);
        ivLength_ = ivSpec.getIV().length;
        // ivPos_ = 0 marks the IV as not yet read.
        ivPos_ = 0;
      }
      catch (InvalidAlgorithmParameterException e) {
        // fall back to initialisation without IV
        super.engineInit(opmode, key, rand);
        // ivLength_ = 0 here means no IV is expected in the input, and data goes straight to
        // cipher_.
        ivLength_ = 0;
        ivPos_ = 0;
      }
    }
    else {
      // Encrypt: cipher_ picks its own IV on init, and ivPos_ = 0 makes that IV appear before the
      // first output; nothing is emitted when cipher_ reports no IV.
      super.engineInit(opmode, key, rand);
      iv_ = cipher_.getIV();
      ivLength_ = (iv_ != null) ? iv_.length : 0;
      ivPos_ = 0;
    }
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    // Delegates directly to cipher_, so no IV is read here and the inline IV state is not
    // consulted.
    return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int engineUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff)
    throws ShortBufferException
  {
    // Decrypt: leading bytes go to readIV until the IV is complete, and only the rest reaches
    // cipher_. With a 16-byte IV, a 20-byte first call consumes 16 IV bytes and passes 4 on, while
    // a 10-byte first call passes nothing and returns 0.
    if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
      if (ivPos_ < ivLength_) {
        int len = readIV(in, inOff, inLen);
        if (len < inLen) {
          return super.engineUpdate(in, inOff + len, inLen - len, out, outOff);
        }
        return 0;
      }
      return super.engineUpdate(in, inOff, inLen, out, outOff);
    }
    else {
      // Encrypt: the pending IV is written at outOff and the ciphertext right after it, and the
      // returned count covers both.
      if (ivPos_ < ivLength_) {
        int len = writeIV(out, outOff);
        return len + 
          super.engineUpdate(in, inOff, inLen, out, outOff + len);
      }
      return super.engineUpdate(in, inOff, inLen, out, outOff);
    }
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
   */
  protected byte[] engineUpdate(byte[] in, int inOff, int inLen)
  {
    // Same IV split as the array-output update; returns null when the whole input was IV.
    if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
      if (ivPos_ < ivLength_) {
        int len = readIV(in, inOff, inLen);
        if (len < inLen) {
          return super.engineUpdate(in, inOff + len, inLen - len);
        }
        return null;
      }
      return super.engineUpdate(in, inOff, inLen);
    }
    else {
      // The IV is prepended to the ciphertext; concatenate returns either part alone when the
      // other is null.
      if (ivPos_ < ivLength_) {
        byte[] iv = writeIV();
        byte[] cipherText = super.engineUpdate(in, inOff, inLen);
        return concatenate(iv, cipherText);
      }
      return super.engineUpdate(in, inOff, inLen);
    }
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
      // If every input byte went to the IV, no ciphertext is left to finish, hence
      // IllegalBlockSizeException; this happens, for example, with a 16-byte IV and a single
      // 16-byte doFinal input.
      if (ivPos_ < ivLength_) {
        int len = readIV(in, inOff, inLen);
        if (len < inLen) {
          return super.engineDoFinal(in, inOff + len, inLen - len, out, outOff);
        }
        throw new IllegalBlockSizeException();
      }
      return super.engineDoFinal(in, inOff, inLen, out, outOff);
    }
    else {
      // Encrypt: the IV comes first, then the final ciphertext, and the returned count covers
      // both.
      if (ivPos_ < ivLength_) {
        int len = writeIV(out, outOff);
        return len + 
          super.engineDoFinal(in, inOff, inLen, out, outOff + len);
      }
      return super.engineDoFinal(in, inOff, inLen, out, outOff);
    }
  }
  
  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
   */
  protected byte[] engineDoFinal(byte[] in, int inOff, int inLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
      if (ivPos_ < ivLength_) {
        int len = readIV(in, inOff, inLen);
        if (len < inLen) {
          return super.engineDoFinal(in, inOff + len, inLen - len);
        }
        throw new IllegalBlockSizeException();
      }
      return super.engineDoFinal(in, inOff, inLen);
    }
    else {
      // Same as the array-output doFinal, but returns the IV and the ciphertext as one array.
      if (ivPos_ < ivLength_) {
        byte[] iv = writeIV();
        byte[] cipherText = super.engineDoFinal(in, inOff, inLen);
        return concatenate(iv, cipherText);
      }
      return super.engineDoFinal(in, inOff, inLen);
    }
  }
  
 /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    // Delegates to cipher_.wrap, so no IV prefix is added to the wrapped key.
    return cipher_.wrap(key);
  }
  
  /**
   * Joins two arrays, either of which may be null; returns null when both are null or empty, as
   * when there is no IV and no ciphertext.
   */
  protected byte[] concatenate(byte[] a, byte[] b) {
    int aLen = (a != null) ? a.length : 0;
    int bLen = (b != null) ? b.length : 0;
    if (aLen + bLen > 0) {
      byte[] res = new byte[aLen + bLen];
      if (aLen > 0) {
        System.arraycopy(a, 0, res, 0, aLen);
      }
      if (bLen > 0) {
        System.arraycopy(b, 0, res, aLen, bLen);
      }
      return res;
    }
    return null;
  }

  /**
   * Copies up to the number of missing IV bytes from the input and returns how many it took; with
   * 16 needed, 6 already read and 20 supplied, it takes 10. When the IV completes, it initialises
   * cipher_ with the opmode_, key_ and random_ saved at init.
   */
  protected int readIV(byte[] input, int inputOffset, int inputLen) {
    if (ivPos_ < ivLength_) {
      int len = Math.min(ivLength_ - ivPos_, inputLen);
      if (len > 0 && input != null) {      
        System.arraycopy(input, inputOffset, iv_, ivPos_, len);
      }
      ivPos_ += len;
      if (ivPos_ >= ivLength_) {
        // IV complete, initialise the underlying cipher with it
        IvParameterSpec ivSpec = new IvParameterSpec(iv_);
        try {
          cipher_.init(opmode_, key_, ivSpec, random_);
        }
        catch (final InvalidKeyException e) {
          // The update methods cannot declare these checked exceptions, so they are thrown
          // unchecked with the original exception as the cause.
          throw new RuntimeException(e.getMessage()) {
            public Throwable getCause() {
              return e;
            }
          };
        }
        catch (final InvalidAlgorithmParameterException e) {
          throw new RuntimeException(e.getMessage()) {
            public Throwable getCause() {
              return e;
            }
          };
        }
      }
      return len;
    }
    return 0;
  }
  
  /**
   * Returns the IV bytes not yet written and marks them written, so later calls return null and
   * the IV appears only once.
   */
  protected byte[] writeIV() {
    if (ivPos_ < ivLength_) {
      int len = ivLength_ - ivPos_;
      byte[] iv = new byte[len];
      System.arraycopy(iv_, ivPos_, iv, 0, len);
      ivPos_ += len;
      return iv;
    }
    return null;
  }
  
  /**
   * Writes the remaining IV into output at outputOffset and returns its length; throws
   * ShortBufferException when it would not fit, for example 16 IV bytes at offset 8 in a 20-byte
   * array.
   */
  protected int writeIV(byte[] output, int outputOffset) throws ShortBufferException {
    if (ivPos_ < ivLength_) {
      int len = ivLength_ - ivPos_;
      if (outputOffset + len > output.length) {
        throw new ShortBufferException();
      }
      System.arraycopy(iv_, ivPos_, output, outputOffset, len);
      ivPos_ += len;
      return len;
    }
    return 0;
  }
  
}
