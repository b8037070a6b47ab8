/*
 * Supplies the ARCFOUR stream cipher to ProxyCipher directly rather than through
 * BlockCipherProxyCipher, so no IV is read from or written into the data.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ARCFourProxyCipher 
  extends iaik.xml.crypto.alg.cipher.ProxyCipher 
{
  
  public ARCFourProxyCipher() 
    throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException
  {
    super();
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.alg.cipher.ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    return "ARCFOUR/ECB/NoPadding";
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.alg.cipher.ProxyCipher#engineGetKeySize(java.security.Key)
   */
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    if (key instanceof SecretKey) {
      return key.getEncoded().length << 3;
    }

    throw new InvalidKeyException("Not a AES key.");
  }


}
