/*
 * Reuses the whole key-wrap procedure of AESKWProxyCipher, including buffering, mode mapping and
 * the 8-byte block checks, and only swaps the named block cipher for Camellia in ECB mode without
 * padding.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CamelliaKWProxyCipher extends iaik.xml.crypto.alg.cipher.AESKWProxyCipher {

  /**
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws NoSuchProviderException
   */
  public CamelliaKWProxyCipher () throws NoSuchAlgorithmException,
    NoSuchProviderException, NoSuchPaddingException
  {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.cipher.AESKWProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    return "Camellia/ECB/NoPadding";
  }

  /**
   * Key size in bits is eight times the encoded length, so a 32-byte Camellia key gives 256; other
   * key types raise InvalidKeyException.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof SecretKey) {
      return key.getEncoded().length << 3;
    }

    throw new InvalidKeyException("Not a Camellia key.");
  }

}
