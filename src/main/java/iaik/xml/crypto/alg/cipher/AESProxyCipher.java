/*
 * Supplies AES in CBC mode with ISO 10126 padding to BlockCipherProxyCipher, which carries the IV
 * ahead of the ciphertext.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AESProxyCipher
  extends iaik.xml.crypto.alg.cipher.BlockCipherProxyCipher 
{

  public AESProxyCipher ()
    throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException
  {
    super();
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.alg.cipher.ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    return "AES/CBC/ISO10126Padding";
  }
  
  /**
   * Reports the key size in bits as eight times the encoded length, so a 24-byte key gives 192;
   * other key types raise InvalidKeyException.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof SecretKey) {
      return key.getEncoded().length << 3;
    }

    throw new InvalidKeyException("Not a AES key.");
  }

}
