/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the factory the provider registers as "XMLEncryptionFactory.<mechanism>".
 */
package javax.xml.crypto.enc;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

public abstract class XMLEncryptionFactory {

  protected XMLEncryptionFactory() {
  }

  /** The factory of the named provider's "XMLEncryptionFactory.<mechanismType>" entry. */
  public static XMLEncryptionFactory getInstance(String mechanismType, String provider)
      throws NoSuchProviderException {
    if (mechanismType == null || provider == null) {
      throw new NullPointerException("mechanismType and provider must not be null");
    }
    Provider p = Security.getProvider(provider);
    if (p == null) {
      throw new NoSuchProviderException("No such provider: " + provider);
    }
    Provider.Service service = p.getService("XMLEncryptionFactory", mechanismType);
    if (service == null) {
      throw new NoSuchMechanismException("Mechanism " + mechanismType + " not available from " + provider);
    }
    Object obj;
    try {
      obj = service.newInstance(null);
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchMechanismException(e);
    }
    if (!(obj instanceof XMLEncryptionFactory)) {
      throw new NoSuchMechanismException("Class " + service.getClassName() + " is not an XMLEncryptionFactory");
    }
    return (XMLEncryptionFactory) obj;
  }

  public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties properties, String id);

  public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties properties, String id,
      CipherReference cipherRef);

  public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey key, EncryptionMethod encMethod,
      KeyInfo keyInfo, EncryptionProperties properties, List references, String id,
      String carriedKeyName, String recipient);

  public abstract EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize,
      EncryptionMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  public abstract AgreementMethod newAgreementMethod(String algorithm, byte[] kaNonce,
      XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo,
      AgreementMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  public abstract CipherReference newCipherReference(String uri, List transforms);

  public abstract DataReference newDataReference(String uri, List content);

  public abstract KeyReference newKeyReference(String uri, List content);

  public abstract EncryptionProperties newEncryptionProperties(List properties, String id);

  public abstract EncryptionProperty newEncryptionProperty(List content, String target,
      String id, Map attributes);

  public abstract EncryptedType unmarshalEncryptedType(XMLDecryptContext context)
      throws MarshalException;
}
