package iaik.xml.crypto.alg.cipher;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

/**
 * RSA with PKCS#1 v1.5 padding (xmlenc#rsa-1_5).
 */
public class RSAv15ProxyCipher extends RSAProxyCipher {

  public RSAv15ProxyCipher()
    throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException
  {
    super();
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.alg.cipher.ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    // This name also forms the delegation key "Cipher.RSA/ECB/PKCS1Padding".
    return "RSA/ECB/PKCS1Padding";
  }

}
