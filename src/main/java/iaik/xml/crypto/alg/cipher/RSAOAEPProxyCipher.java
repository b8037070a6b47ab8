/*
 * Proxy cipher fixed to RSA with OAEP padding that also accepts the XML Encryption form of OAEP
 * parameters. An RSAOAEPParameterSpec given to engineInit is translated into the PKCS#1
 * RSAOaepParameterSpec before it reaches the superclass. Any other parameter spec, an
 * AlgorithmParameters object or a parameterless init goes through unchanged.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAOaepParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

public class RSAOAEPProxyCipher extends RSAProxyCipher {
  
  protected static final RSAOaepParameterSpec XML2PKCS1Spec(RSAOAEPParameterSpec spec) throws InvalidParameterSpecException {
    AlgorithmID digestID;
    DigestMethod digestMethod = spec.getDigestMethod();
    if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(digestMethod.getAlgorithm())) {
      digestID = (AlgorithmID)AlgorithmID.sha1.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(digestMethod.getAlgorithm())) {
      digestID = (AlgorithmID)AlgorithmID.sha256.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#sha384".equals(digestMethod.getAlgorithm())) {
      digestID = (AlgorithmID)AlgorithmID.sha384.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(digestMethod.getAlgorithm())) {
      digestID = (AlgorithmID)AlgorithmID.sha512.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#ripemd160".equals(digestMethod.getAlgorithm())) {
      digestID = (AlgorithmID)AlgorithmID.ripeMd160.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#md5".equals(digestMethod.getAlgorithm())) {
      digestID = (AlgorithmID)AlgorithmID.md5.clone();
    } else {
      throw new InvalidParameterSpecException("Illegal DigestMethod '" + digestMethod + "' specified in RSAOAEPParameterSpec.");
    }
    // The label source is a clone of pSpecified, so setting its parameter acts on the clone rather
    // than the static constant. OAEPParams bytes become an OCTET_STRING parameter, while null
    // leaves the clone without one.
    AlgorithmID pSourceID = (AlgorithmID)AlgorithmID.pSpecified.clone();
    byte[] oaeppParams = spec.getOAEPParams();
    if (oaeppParams != null) pSourceID.setParameter(new OCTET_STRING(oaeppParams));
    // The mask generation function is always the library default, whatever the XML spec contains.
    return new RSAOaepParameterSpec(digestID,RSAOaepParameterSpec.DEFAULT_MASK_GEN_ALGORITHM, pSourceID);

  }

  /**
   * @throws NoSuchPaddingException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public RSAOAEPProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
  }

  protected String getCipherName() {
    // Mode and padding are fixed by this name, so engineSetMode and engineSetPadding in
    // ProxyCipher have nothing to change.
    return "RSA/ECB/OAEP";
  }
  
  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameters params,
    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    super.engineInit(opmode, key, params, random);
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
    if (params instanceof RSAOAEPParameterSpec) {
      try {
        // Translation happens before the superclass call, so the delegate cipher only ever
        // receives the PKCS#1 form of these parameters.
        super.engineInit(opmode,key,XML2PKCS1Spec((RSAOAEPParameterSpec)params),random);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    } else {
      super.engineInit(opmode,key,params,random);
    }
  }
  /* (non-Javadoc)
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
      super.engineInit(opmode, key, random);
  }
}
