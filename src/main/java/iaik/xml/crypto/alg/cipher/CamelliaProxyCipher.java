package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Implementation of the Camellia proxy cipher.
 * 
 */
public class CamelliaProxyCipher extends BlockCipherProxyCipher {

  /**
   * Constructor.
   * @exception NoSuchAlgorithmException if no implementation of the underlying cipher algorithm can be found.
   * @exception NoSuchProviderException if no implementation of the underlying cipher algorithm can be found.
   * @exception NoSuchPaddingException if the requested padding is not available.
   */
  public CamelliaProxyCipher () throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
  }
  
  /**
   * Returns the transformation name of the underlying cipher.
   */
  protected String getCipherName() {
    // CBC mode with ISO 10126 padding, so the underlying cipher pads the input and the caller does
    // not need block-aligned data.
    return "Camellia/CBC/ISO10126Padding";
  }

  /**
   * Determines the keysize (in bits) of the specified key.
   * If no such mechanism is usefully supported, throw an InvalidKeyException.
   *
   * @param key the Key object to check
   * @return the actual key size used of the input key.
   * @exception InvalidKeyException if the key is not recognized to belong
   *            to the underlying Cipher functionality.
   */
  protected int engineGetKeySize (Key key) throws InvalidKeyException {
    // Any SecretKey is accepted whatever its algorithm name; the key's algorithm is not checked.
    if (key instanceof SecretKey) {
      // Bits are the encoded length times eight, so a 16 byte key gives 128 and a 32 byte key
      // gives 256.
      return key.getEncoded().length << 3;
    } else {
      throw new InvalidKeyException("Not a Camellia key.");
    }
  }

 }
