package iaik.xml.crypto.alg.cipher;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

/**
 * Base of the RSA key transport proxies; subclasses supply the transformation name
 * (the padding scheme).
 */
public abstract class RSAProxyCipher
  extends iaik.xml.crypto.alg.cipher.ProxyCipher
{

  public RSAProxyCipher()
    throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException
  {
    super();
  }

}
