package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Triple DES in CBC mode with ISO 10126 padding (xmlenc#tripledes-cbc). The IV prefix
 * handling comes from BlockCipherProxyCipher.
 */
public class DESedeProxyCipher
  extends iaik.xml.crypto.alg.cipher.BlockCipherProxyCipher
{

  public DESedeProxyCipher ()
    throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException
  {
    super();
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.alg.cipher.ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    return "DESede/CBC/ISO10126Padding";
  }

  /**
   * 168 bits (three 56 bit DES keys) for any secret key, as DESedeKWProxyCipher
   * reports. Keys that are not secret keys are rejected.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof SecretKey) {
      return 168;
    }

    throw new InvalidKeyException("Not a DESede key.");
  }

}
