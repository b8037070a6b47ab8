/*
 * Cipher service provider that forwards every engine call to a real javax.crypto.Cipher, looked up
 * by the name a subclass returns from getCipherName. The delegate lives in cipher_. It is created
 * either in the constructor or, when XSecProvider.lateAlgorithmProxyInstantiation() is true, on
 * the first engineInit, where the operation mode picks an encrypt or decrypt purpose for choosing
 * the delegation provider. Every other engine method needs the delegate to exist and throws
 * IllegalStateException otherwise, so under late instantiation an init must come first. Lookup
 * failures during engineInit surface as the package's unchecked ProxyCipher*Exception wrappers.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.XSecProvider.Purpose;
import iaik.xml.crypto.XSecProvider.Purpose.CipherPurpose;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public abstract class ProxyCipher extends CipherSpi {
  
  /**
   * The delegate cipher is null until a lookup succeeds, and once set it is kept for the life of
   * this object, so later inits in another mode reuse it without a new provider choice.
   */
  protected Cipher cipher_;
  
  public ProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    // Eager lookup passes a null purpose, so the delegation provider is chosen without knowing
    // whether the cipher will encrypt or decrypt, and checked lookup failures propagate out of the
    // constructor.
    if (! XSecProvider.lateAlgorithmProxyInstantiation()) getAlgorithmInstanceUncaught(null);
  }
  
  protected void getAlgorithmInstanceUncaught(Purpose purpose) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    String algName = getCipherName();
    // The provider is asked for under the JCA service key, for example "Cipher.RSA/ECB/OAEP" for
    // RSAOAEPProxyCipher.
    Provider provider = XSecProvider.getDelegationProvider("Cipher." + algName, purpose);
    if (provider != null) {
      // fall back to the lookup by provider name if Cipher.getInstance(String, Provider) is missing
      try {
        cipher_ = Cipher.getInstance(algName, provider);
      } catch (NoSuchMethodError e) {
        // The name-based lookup throws NoSuchProviderException if that provider is no longer
        // registered under its name.
        cipher_ = Cipher.getInstance(algName, provider.getName());
      }
    }
    // This line can only find cipher_ null when no delegation provider was returned, since both
    // lookups above either assign or throw; the default JCA provider order then applies.
    if (cipher_ == null) cipher_ = Cipher.getInstance(algName);
  }
  
  /**
   * The checked lookup exceptions are wrapped in unchecked ones because the CipherSpi engineInit
   * methods that call this cannot declare NoSuchAlgorithmException, NoSuchProviderException or
   * NoSuchPaddingException; the early return makes repeated calls free once a delegate exists.
   */
  protected void getAlgorithmInstance(Purpose purpose) {
    if (cipher_ != null) return;
    try {
      getAlgorithmInstanceUncaught(purpose);
    } catch (NoSuchProviderException e) {
      throw new ProxyCipherProviderException(this, "Delegation provider not registered, any more.",e);
    } catch (NoSuchPaddingException e) {
      throw new ProxyCipherPaddingException(this, e.getMessage(),e);
    } catch (NoSuchAlgorithmException e) {
      throw new ProxyCipherAlgorithmException(this, e.getMessage(),e);
    }
  }
  
  protected abstract String getCipherName();
  
  protected void getInstance(int opmode) {
    // Encrypt and wrap both request the ENCRYPT purpose, and decrypt and unwrap both request the
    // DECRYPT purpose.
    switch (opmode) {
      case Cipher.ENCRYPT_MODE :
        getAlgorithmInstance(CipherPurpose.ENCRYPT);
        break;
      case Cipher.WRAP_MODE :
        getAlgorithmInstance(CipherPurpose.ENCRYPT);
        break;
      case Cipher.DECRYPT_MODE :
        getAlgorithmInstance(CipherPurpose.DECRYPT);
        break;
      case Cipher.UNWRAP_MODE :
        getAlgorithmInstance(CipherPurpose.DECRYPT);
        break;
    }
  }
  
  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // NoOp
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {
    // NoOp
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetBlockSize()
   */
  protected int engineGetBlockSize() {
    // This guard and the same one in the other forwarding methods turn use before engineInit into
    // IllegalStateException under late instantiation.
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized"); 
    return cipher_.getBlockSize();
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
   */
  protected int engineGetOutputSize(int inputLen) {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized"); 
    return cipher_.getOutputSize(inputLen);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetIV()
   */
  protected byte[] engineGetIV() {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized"); 
    return cipher_.getIV();
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineGetParameters()
   */
  protected AlgorithmParameters engineGetParameters() {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized"); 
    return cipher_.getParameters();
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
    // Lazy creation happens only here and in the other two engineInit overloads, and the opmode of
    // the first init decides the purpose.
    if (cipher_ == null) getInstance(opmode);
    cipher_.init(opmode, key, random);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameterSpec params,
    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (cipher_ == null) getInstance(opmode);
    cipher_.init(opmode, key, params, random);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
   */
  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameters params,
    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (cipher_ == null) getInstance(opmode);
    cipher_.init(opmode, key, params, random);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized");
    return cipher_.update(input, inputOffset,inputLen);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int engineUpdate(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
    throws ShortBufferException {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized");
    return cipher_.update(input, inputOffset,inputLen, output,outputOffset);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized");
    // A null input array means there is no more data, so only the buffered input is finished and
    // the offset and length are ignored.
    if (input == null) return cipher_.doFinal();
    return cipher_.doFinal(input, inputOffset,inputLen);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineDoFinal(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized");
    // The same null-input rule as the array-returning doFinal applies, with the result written
    // into output at outputOffset.
    if (input == null) return cipher_.doFinal(output, outputOffset);
    return cipher_.doFinal(input, inputOffset,inputLen,output, outputOffset);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
   */
  protected Key engineUnwrap(
    byte[] wrappedKey,
    String wrappedKeyAlgorithm,
    int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized");
    return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }

  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
    if (cipher_ == null) throw new IllegalStateException("Cipher not initialized");
    return cipher_.wrap(key);
  }

}
