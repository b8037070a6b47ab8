package iaik.xml.crypto.alg.cipher;

import iaik.security.cipher.DESKeyGenerator;
import iaik.security.md.SHA;
import iaik.security.random.SHA1Random;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implementation of the DES_ede_KW Key-Wrap algorithm proxy cipher.
 * Encrypts only the Key's encoding (ie. the octet string
 * of the key) using the defined DES_ede_KW algorithm
 *
 */
public class DESedeKWProxyCipher extends CipherSpi {

  /**
   * CMS Key Checksum length (in bytes)
   */
  public final int CKS_LENGTH = 8;
  /**
   * The fixed IV used for the second (outer) encryption pass of the key wrap.
   */
  public static final byte[] CMS_KEY_WRAP_IV = {
    (byte) 0x4a, (byte) 0xdd,
    (byte) 0xa2, (byte) 0x2c,
    (byte) 0x79, (byte) 0xe8,
    (byte) 0x21, (byte) 0x05};
  /**
   * Buffer, holding input data
   */
  protected ByteArrayOutputStream buffer_;
  /**
   * Inner cipher object instance 1st part (underlying functionality)
   */
  protected Cipher cipher1_;
  /**
   * Inner cipher object instance 2nd part (underlying functionality)
   */
  protected Cipher cipher2_;
  /**
   * Inner source of randomness.
   */
  protected SecureRandom secureRandom_;
  /**
   * The operation mode this cipher was initialized with.
   */
  protected int opmode_;
  /**
   * The key this cipher was initialized with.
   */
  protected Key key_;

  /**
   * Constructor.
   * @exception NoSuchAlgorithmException if no implementation of the
   *            underlying cipher algorithm can be found.
   * @exception NoSuchProviderException if no implementation of the
   *            underlying cipher algorithm can be found.
   * @exception NoSuchPaddingException if the requested padding is not available.
   */
  public DESedeKWProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

    // When late instantiation is on, the ciphers are created on the first init instead, because
    // only then does the mode tell which purpose to pass to the provider lookup.
    if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
      getInstanceUncaught(null);
    }

    secureRandom_ = new SHA1Random();
    buffer_ = new ByteArrayOutputStream();
  }

  /**
   * Creates the two underlying Triple-DES ciphers, preferring the delegation
   * provider for the given purpose.
   */
  protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws
    NoSuchAlgorithmException,
    NoSuchProviderException,
    NoSuchPaddingException {

    // Triple-DES in CBC mode without padding for both wrapping passes
    String algName = "DESede/CBC/NoPadding";
    // A null provider means no delegation provider is set for this purpose; both ciphers then come
    // from the default provider lookup below.
    Provider provider = XSecProvider.getDelegationProvider("Cipher." + algName, purpose);

    if (provider != null) {
      try {
        cipher1_ = Cipher.getInstance(algName, provider);
        cipher2_ = Cipher.getInstance(algName, provider);
      } catch (NoSuchMethodError e0) {
        cipher1_ = Cipher.getInstance(algName, provider.getName());
        cipher2_ = Cipher.getInstance(algName, provider.getName());
      }
    }

    // Each cipher is checked separately so that either one left unset by the delegation branch
    // still gets a default instance.
    if (cipher1_ == null) {
      cipher1_ = Cipher.getInstance(algName);
    }

    if (cipher2_ == null) {
      cipher2_ = Cipher.getInstance(algName);
    }
  }

  /**
   * Initializes the delegation implementation class, if it is not yet initialized.
   *
   * @param purpose
   *        the intended purpose.
   */
  protected void getInstance(XSecProvider.Purpose purpose) {

    // Once both ciphers exist, later calls keep them, so only the purpose given on first creation
    // ever takes effect.
    if ((cipher1_ != null) && (cipher2_ != null)) {
      return;
    }

    try {
      getInstanceUncaught(purpose);
    } catch (final NoSuchProviderException e) {
      // The engine init methods cannot declare these checked exceptions. They are wrapped
      // unchecked, and getCause is overridden so the original stays reachable.
      throw new RuntimeException("Delegation provider not registered, any more.") {
        public Throwable getCause() {
          return e;
        }
      };
    } catch (final NoSuchPaddingException e) {
      throw new RuntimeException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Initializes the delegation implementation class, if it is not yet initialized,
   * choosing the purpose from the given operation mode.
   * @param opmode the operation mode.
   */
  private void getInstance(int opmode) {

    switch (opmode) {
      case Cipher.WRAP_MODE:
      case Cipher.ENCRYPT_MODE:
        getInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
        break;
      case Cipher.UNWRAP_MODE:
      case Cipher.DECRYPT_MODE:
        getInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
        break;
    }
  }

  /**
   * Initialize this Cipher with a Key, a set of AlgorithmParameters,
   * and a SecureRandom.
   * The cipher is initialized for one of the following four operations:
   * encryption, decryption, key wrapping or key unwrapping, depending on
   * the value of <i>opmode</i>.
   * This Cipher does not accept algorithm parameters; <i>params</i> must be null.
   * <p>
   * The <i>random</i> parameter is the source of randomness associated with
   * this Cipher.  If it is not null, it is used to generate the random IV
   * when wrapping.  If it is null the internal SecureRandom object is used.
   *
   * @param opmode   the operation mode of this Cipher. This is one of the
   *                 following:
   *                 ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE.
   * @param key      the secret key for this Cipher.
   * @param params   the set of AlgorithmParameters, or null.
   * @param random   the source of randomness.
   * @exception InvalidKeyException if the key is inappropriate for this
   *            Cipher.
   * @exception InvalidAlgorithmParameterException if <i>params</i> is not null.
   */
  protected void engineInit(int opmode, Key key,
    AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    if ((cipher1_ == null) || (cipher2_ == null)) {
      getInstance(opmode);
    }

    // The caller's mode, including WRAP or UNWRAP, is kept before it is mapped to ENCRYPT or
    // DECRYPT below; engineDoFinal uses it to choose wrap or unwrap.
    opmode_ = opmode;
    key_ = key;

    // The mode and key above are already replaced when this rejects the parameters.
    if (params != null) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters '" + params.getClass() + "' not supported.");
    }

    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode = Cipher.DECRYPT_MODE;
    }

    // Wrapping uses two passes: the inner cipher1 with a fresh random IV and the outer cipher2
    // with the fixed IV. Unwrapping sets up only cipher1 here, because cipher2's IV is recovered
    // from the data in each engineDoFinal call.
    if (opmode == Cipher.ENCRYPT_MODE) {
      SecureRandom secRand = (random != null) ? random : secureRandom_;
      // Eight bytes is the Triple-DES block length, so the IV is exactly one block.
      byte[] rand = new byte[8];
      secRand.nextBytes(rand);

      cipher1_.init(opmode, key, new IvParameterSpec(rand));
      cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));

    } else {
      cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    }
  }

  /**
   * Inits this cipher with an Algorithm Parameter specification.
   *
   * @param opmode    the operation mode of this cipher.
   * @param key       the crypto key for this cipher.
   * @param params    the algorithm parameter specification
   * @param random    the source of randomness
   * @throws InvalidKeyException   if the given key is inappropriate for this
   *                               cipher, or its key size exceeds the maximum
   *                               allowable key size.
   * @throws InvalidAlgorithmParameterException  if the given algorithm param
   *                                             spec is inappropriate for this cipher
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    if ((cipher1_ == null) || (cipher2_ == null)) {
      getInstance(opmode);
    }

    opmode_ = opmode;
    key_ = key;

    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode = Cipher.DECRYPT_MODE;
    }

    if (opmode == Cipher.ENCRYPT_MODE) {

      // A caller-supplied IvParameterSpec replaces only the random IV of the inner pass. The outer
      // pass always uses the fixed IV.
      if (params != null) {
        if (!(params instanceof IvParameterSpec)) {
          throw new InvalidAlgorithmParameterException("AlgorithmParameters '" + params.getClass() + "' not supported.");
        }

        cipher1_.init(opmode, key, params);

      } else {
        SecureRandom secRand = (random != null) ? random : secureRandom_;
        byte[] rand = new byte[8];
        secRand.nextBytes(rand);

        cipher1_.init(opmode, key, new IvParameterSpec(rand));
      }

      cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));

    } else {

      // Unwrapping takes no parameters, since its IVs are the fixed one and the one stored in the
      // wrapped data.
      if (params != null) {
        throw new InvalidAlgorithmParameterException("AlgorithmParameters '" + params.getClass() + "' not supported.");
      }

      cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    }
  }

  /**
   * Initializes this cipher with a key and a source of randomness.
   *
   * @param opmode    the operation mode of this cipher.
   * @param key       the crypto key for this cipher.
   * @param random    the source of randomness
   * @throws InvalidKeyException   if the given key is inappropriate for initializing this cipher.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {

    if ((cipher1_ == null) || (cipher2_ == null)) {
      getInstance(opmode);
    }

    opmode_ = opmode;
    key_ = key;
    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode = Cipher.DECRYPT_MODE;
    }

    try {
      if (opmode == Cipher.ENCRYPT_MODE) {
        SecureRandom secRand = (random != null) ? random : secureRandom_;
        byte[] rand = new byte[8];
        secRand.nextBytes(rand);

        cipher1_.init(opmode, key, new IvParameterSpec(rand));
        cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));

      } else {
        cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
      }

    } catch (final InvalidAlgorithmParameterException e) {
      // This init variant cannot declare InvalidAlgorithmParameterException, so the exception is
      // rethrown unchecked with its cause kept.
      throw new RuntimeException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Unwraps (decodes, decrypts) a key
   *
   * @param             wrappedKey The encoded key that should be unwrapped
   * @param             wrappedKeyAlgorithm The keys decryption algorithm
   * @param             wrappedKeyType The type of the key which was wrapped
   * @return            the decrypted Key
   * @exception         InvalidKeyException
   *                    NoSuchAlgorithmException
   *                    UnsupportedOperationException
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {

    // Wrapped data consists of whole 8 byte blocks; for example, a 24 byte key wraps to 40 bytes.
    if ((wrappedKey == null) || ((wrappedKey.length % 8) != 0)) {
      throw new InvalidKeyException("The wrapped key length must be a multiple of 8.");
    }

    byte[] wk;

    try {
      wk = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (final IllegalBlockSizeException e) {
      throw new InvalidKeyException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    } catch (final BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    }

    // Triple-DES keys get extra checks: exactly 24 bytes, and each of the three 8 byte DES keys
    // must have odd parity.
    if ("DESede".equals(wrappedKeyAlgorithm) || "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(wrappedKeyAlgorithm)) {

      if (wk.length != 24) {
        throw new InvalidKeyException("Invalid TripleDESKey; wrong length.");
      }

      // checking proper parity of unwrapped key.
      for (int i = 0; i < 3; i++) {
        if (!DESKeyGenerator.checkParity(wk, i * 8, true)) {
          throw new InvalidKeyException("TripleDESKey not (odd) parity adjusted.");
        }
      }
    }

    return (Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, wk));
  }

  /**
   * Wraps (encodes, encrypts) a key
   *
   * @param             key The Key which should be wrapped
   * @return            the wrapped Key
   * @exception         IllegalBlockSizeException
   *                    InvalidKeyException
   *                    UnsupportedOperationException
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

    byte[] encoded = key.getEncoded();

    // A key without an encoding cannot be wrapped, because only its encoded bytes are encrypted.
    if ((encoded == null) || (encoded.length == 0)) {
      throw new InvalidKeyException("Failed to encode key.");
    }

    // The inner ciphers use no padding, so the key plus the 8 byte checksum must fill whole
    // blocks.
    if ((encoded.length % 8) != 0) {
      throw new InvalidKeyException("The key length must be a multiple of 8.");
    }

    byte[] wk;

    // Triple-DES keys are first expanded to 24 bytes and parity-adjusted. All other keys are
    // wrapped exactly as encoded.
    if ("DESede".equals(key.getAlgorithm()) || "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(key.getAlgorithm())) {
      wk = prepareWrap(key);
    } else {
      wk = encoded;
    }

    try {
      return engineDoFinal(wk, 0, wk.length);
    } catch (final IllegalBlockSizeException e) {
      throw new InvalidKeyException(e.getMessage());
    } catch (final BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /**
   * Finishes a multi-part transformation (<CODE>enciphering</CODE> or
   * <CODE>deciphering</CODE>), storing the enciphered/deciphered bytes in the
   * provided buffer.
   *
   * <P>Depending on how this cipher engine is initialized, this call will
   * <code>encipher</code> the given input data (in which case this cipher
   * may have
   * been initialized for <code>encryption</code> or <code>key-wrapping</code>
   * (multiple operation modes can be combined into one cipher)), or
   * <code>decipher</code> them (in which case this cipher has been initialized
   * for <code>decryption</code> or <code>key-unwrapping</code>).
   *
   * @param input the input buffer.
   * @param inputOffset the offset in <code>input</code> where the input starts.
   * @param inputLen the input length.
   * @param output the buffer for the result.
   *
   * @param outputOffset the offset in <code>output</code> where the result is
   * stored.
   *
   * @return the number of bytes stored in <code>output</code>.
   * @exception IllegalBlockSizeException if no data is given or buffered, or
   *            its length is not a multiple of 8.
   * @exception BadPaddingException if the CMS key checksum does not match
   *            when unwrapping, or if the underlying cipher is unable to
   *            process the input data provided.
   * @exception ShortBufferException if the given output buffer is too small
   *            to hold the result.
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

    byte[] result = engineDoFinal(input, inputOffset, inputLen);

    if (result == null) {
      return 0;
    }

    // The whole result must fit after outputOffset, or nothing is copied.
    if (result.length > (output.length - outputOffset)) {
      throw new ShortBufferException();
    }

    // --- just copy the result
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }

  /**
   * Finishes a multi-part transformation (<CODE>enciphering</CODE> or
   * <CODE>deciphering</CODE>)
   *
   * <P>The data passed to this method, as well as any data
   * buffered by previous update calls, are processed.
   *
   * <P>Depending on how this cipher engine is initialized, this call will
   * <code>encipher</code> the given input data (in which case this cipher
   * may have
   * been initialized for <code>encryption</code> or <code>key-wrapping</code>
   * (multiple operation modes can be combined into one cipher)), or
   * <code>decipher</code> them (in which case this cipher has been initialized
   * for <code>decryption</code> or <code>key-unwrapping</code>).
   *
   * @param input the input buffer.
   * @param inputOffset the offset in <code>input</code> where the input starts.
   * @param inputLen the input length.
   *
   * @return a new buffer with the result.
   * @exception IllegalBlockSizeException if no data is given or buffered, or
   *            its length is not a multiple of 8.
   * @exception BadPaddingException if the CMS key checksum does not match
   *            when unwrapping, or if the underlying cipher is unable to
   *            process the input data provided.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {

    // The data buffered by update and the given range are processed together; doFinal() without
    // arguments hands in null.
    if (((input == null) && (buffer_.size() == 0)) || (((buffer_.size() + inputLen) % 8) != 0)) {
      throw new IllegalBlockSizeException();
    }

    // Every mode other than ENCRYPT and WRAP takes the unwrap path, which undoes the wrap steps in
    // reverse order.
    if ((opmode_ != Cipher.ENCRYPT_MODE) && (opmode_ != Cipher.WRAP_MODE)) {

      if (input != null) {
        buffer_.write(input, inputOffset, inputLen);
      }
      byte[] wrappedKey = buffer_.toByteArray();
      buffer_.reset();

      // The wrap gives at least 16 bytes: the IV and one block holding the checksum.
      if (wrappedKey.length < 16) {
        throw new IllegalBlockSizeException();
      }

      // The outer pass uses the fixed IV. Reversing the bytes restores IV-then-ciphertext; for
      // example, 40 bytes split into an 8 byte IV and 32 bytes of inner ciphertext.
      byte[] temp2 = cipher1_.doFinal(wrappedKey);

      CryptoUtils.reverseArray(temp2, 0, temp2.length);

      byte[] iv = new byte[8];
      byte[] temp1 = new byte[temp2.length - iv.length];

      System.arraycopy(temp2, 0, iv, 0, iv.length);
      System.arraycopy(temp2, iv.length, temp1, 0, temp1.length);

      // ---- now do a second decrypt operation
      try {
        // cipher2 is re-initialized on every unwrap because its IV comes from the wrapped data.
        cipher2_.init(Cipher.DECRYPT_MODE, key_, new IvParameterSpec(iv));
      } catch (final InvalidAlgorithmParameterException e) {
        throw new RuntimeException(e.getMessage());
      } catch (final InvalidKeyException e) {
        throw new RuntimeException(e.getMessage());
      }

      byte[] wkcks = cipher2_.doFinal(temp1);

      // ---- now extract the key and the checksum
      // ---- CAUTION: seperated buffer instances!!!
      byte[] wk = new byte[wkcks.length - CKS_LENGTH];
      System.arraycopy(wkcks, 0, wk, 0, wk.length);

      // temp1 is reused as scratch space: its first 8 bytes receive the recomputed checksum, which
      // is compared with the last 8 bytes of the decrypted data.
      cmsKeyCheckSum(wk, temp1, 0, CKS_LENGTH);

      if (!CryptoUtils.equalsBlock(temp1, 0, wkcks, wk.length, CKS_LENGTH)) {
        throw new BadPaddingException("Could not unwrap key: CMS checksum error!");
      }

      CriticalObject.destroy(iv);
      CriticalObject.destroy(temp1);
      CriticalObject.destroy(wkcks);
      return wk;

    } else {

      byte[] wk;

      // When nothing was buffered by update calls, the input is used directly, and copied only
      // when a sub-range is given.
      if (buffer_.size() == 0) {

        if ((inputOffset == 0) && (inputLen == input.length)) {
          wk = input;
        } else {
          wk = new byte[inputLen];
          System.arraycopy(input, inputOffset, wk, 0, inputLen);
        }
      } else {
        if (input != null) {
          buffer_.write(input, inputOffset, inputLen);
        }
        wk = buffer_.toByteArray();
        // The buffer is reset so the next operation starts empty.
        buffer_.reset();
      }

      // The key is followed by an 8 byte checksum, so a 24 byte key becomes 32 bytes.
      byte[] wkcks = new byte[wk.length + CKS_LENGTH];

      System.arraycopy(wk, 0, wkcks, 0, wk.length);

      // ----- now calculate the checksum...
      cmsKeyCheckSum(wk, wkcks, wk.length, CKS_LENGTH);

      byte[] temp1 = cipher1_.doFinal(wkcks);

      // The random inner IV is prepended so unwrap can recover it: 8 plus 32 gives 40 bytes.
      byte[] iv = cipher1_.getIV();
      byte[] temp2 = new byte[temp1.length + iv.length];

      System.arraycopy(iv, 0, temp2, 0, iv.length);
      System.arraycopy(temp1, 0, temp2, iv.length, temp1.length);

      // The bytes are reversed before the outer pass with the fixed IV, so the output has the same
      // length as temp2, for example 40 bytes.
      CryptoUtils.reverseArray(temp2, 0, temp2.length);

      byte[] encryptedCek = cipher2_.doFinal(temp2);

      // The caller's own array is left as it is.
      if (wk != input) {
        CriticalObject.destroy(wk);
      }
      CriticalObject.destroy(wkcks);
      CriticalObject.destroy(temp1);

      return encryptedCek;
    }
  }

  /**
   * Sets the mode of this cipher.
   *
   * @param mode the mode.
   *
   * @exception NoSuchAlgorithmException if the requested mode is not available.
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    throw new NoSuchAlgorithmException("Mode " + mode + " not supported.");
  }

  /**
   * Sets the padding mechanism of this cipher.
   *
   * @param padding the padding mechanism.
   *
   * @exception NoSuchPaddingException if the requested padding is not available.
   */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    throw new NoSuchPaddingException("Padding " + padding + " not supported.");
  }

  /**
   * Returns the blocksize of this cipher; always zero.
   *
   * @return 0.
   */
  protected int engineGetBlockSize() {
    return 0;
  }

  /**
   * Not supported by this cipher; always returns zero.
   *
   * @param inputLen the input length (in bytes)
   *
   * @return 0.
   */
  protected int engineGetOutputSize(int inputLen) {
    // Callers of the output-buffer doFinal must size the buffer themselves, for example 40 bytes
    // for a 24 byte Triple-DES key.
    return 0;
  }

  /**
   * Returns the initialization vector of the first underlying cipher.
   *
   * @return byte[]
   * @exception IllegalStateException if the underlying ciphers have not been created.
   */
  protected byte[] engineGetIV() {

    if ((cipher1_ != null) && (cipher2_ != null)) {
      // After wrap init this is the random inner IV; after unwrap init it is the fixed IV.
      return cipher1_.getIV();
    }

    throw new IllegalStateException("Cipher not initialized");
  }

  /**
   * Returns an AlgorithmParameter object built of the parameter set used for
   * this cipher.
   *
   * @return always null.
   */
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  /**
   * Continues a multi-part transformation (<CODE>enciphering</CODE> or
   * <CODE>deciphering</CODE>).<p>
   *
   * Since this cipher is used only for the key wrap operations, it does nothing
   * except that it keeps the data passed to it in the buffer.
   *
   * @param input the input buffer.
   * @param inputOffset the offset in <code>input</code> where the input starts.
   * @param inputLen the input length.
   *
   * @return a null reference
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    buffer_.write(input, inputOffset, inputLen);
    return null;
  }

  /**
   * Continues a multi-part transformation (<CODE>enciphering</CODE> or
   * <CODE>deciphering</CODE>).<p>
   *
   * Since this cipher is used only for the key wrap operations, it does nothing
   * except that it keeps the data passed to it in the buffer. Nothing is
   * written to <code>output</code>.
   *
   * @param input the input buffer.
   *
   * @param inputOffset the offset in <code>input</code> where the input starts.
   *
   * @param inputLen the input length.
   *
   * @param output the buffer for the result.
   *
   * @param outputOffset the offset in <code>output</code> where the result
   *                     is stored.
   *
   * @return 0, the number of bytes stored in <code>output</code>.
   *
   * @exception ShortBufferException if the given output buffer is too small
   *            to hold the result.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset)
    throws ShortBufferException {
    buffer_.write(input, inputOffset, inputLen);
    return 0;
  }

  /**
   * Prepares a Triple-DES key to be wrapped: expands a 16 byte key to 24 bytes
   * and adjusts the parity.
   */
  private byte[] prepareWrap(Key contentEncryptionKey) throws InvalidKeyException {

    //----- Some parameter checks...
    byte[] encodedCek = contentEncryptionKey.getEncoded();

    // Only RAW keys are accepted, because the encoded bytes are used directly as Triple-DES key
    // material.
    if (! contentEncryptionKey.getFormat().equals("RAW")) {
      throw new InvalidKeyException("Content encryption key format must be RAW");
    }

    // --- Here we do the Triple-DES magic....
    byte[] cek = new byte[24];

    // A 16 byte key K1 K2 is expanded to K1 K2 K1, which is 24 bytes.
    if (encodedCek.length == 16) {
      //---- 16 bytes content key
      System.arraycopy(encodedCek, 0, cek, 0, 16);
      System.arraycopy(encodedCek, 0, cek, 16, 8);

    } else if (encodedCek.length == 24) {
      //---- 24 bytes content key
      System.arraycopy(encodedCek, 0, cek, 0, 24);

    } else {
      throw new InvalidKeyException("Triple-DES content encryption key must be 16 or 24 bytes long!");
    }

    // Parity is set on each of the three 8 byte DES keys, matching the odd-parity check made when
    // unwrapping.
    DESKeyGenerator.adjustParity(cek, 0);
    DESKeyGenerator.adjustParity(cek, 8);
    DESKeyGenerator.adjustParity(cek, 16);

    return cek;
  }

  /**
   * CMS Key Checksum to be concatenated before wrapping a key.
   * @param cek source (key material)
   * @param dst destination where to write checksum
   * @param dstOff starting offset
   * @param len length of checksum (in bytes!)
   */
  private void cmsKeyCheckSum(byte[] cek, byte[] dst, int dstOff, int len) {
    // A negative length falls back to the 8 byte checksum length.
    if (len < 0) {
      len = CKS_LENGTH;
    }

    // SHA-1 yields 20 bytes, so no longer checksum can be taken.
    if (len > 20) {
      throw new IndexOutOfBoundsException("Only 20 bytes available from SHA-1!");
    }

    MessageDigest sha1 = new SHA();
    // The checksum is the first len bytes of the SHA-1 digest of the key bytes.
    System.arraycopy(sha1.digest(cek), 0, dst, dstOff, len);
  }

  /**
   * Returns the key size of this cipher; always 168 bits.
   *
   * @param key the Key object to check
   * @return 168.
   * @exception InvalidKeyException if the key is not recognized to belong
   *            to the underlying Cipher functionality.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    // The result is fixed at 168 bits, three 56 bit DES keys, whatever key is given.
    return 168;
  }
 }
