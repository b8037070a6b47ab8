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
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

public abstract class XMLEncryptionFactory {

  private String mechanismType_;
  private Provider provider_;

  protected XMLEncryptionFactory() {
  }

  /** Returns the factory of the first installed provider that offers the mechanism. */
  public static XMLEncryptionFactory getInstance(String mechanismType) {
    if (mechanismType == null) {
      throw new NullPointerException("mechanismType must not be null");
    }
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++) {
      XMLEncryptionFactory factory = newFactory(mechanismType, providers[i]);
      if (factory != null) {
        return factory;
      }
    }
    throw new NoSuchMechanismException("Mechanism " + mechanismType + " not available");
  }

  public static XMLEncryptionFactory getInstance(String mechanismType, Provider provider) {
    if (mechanismType == null) {
      throw new NullPointerException("mechanismType must not be null");
    }
    if (provider == null) {
      throw new NullPointerException("provider must not be null");
    }
    XMLEncryptionFactory factory = newFactory(mechanismType, provider);
    if (factory == null) {
      throw new NoSuchMechanismException("Mechanism " + mechanismType + " not available from "
          + provider.getName());
    }
    return factory;
  }

  public static XMLEncryptionFactory getInstance(String mechanismType, String provider)
      throws NoSuchProviderException {
    if (mechanismType == null) {
      throw new NullPointerException("mechanismType must not be null");
    }
    if (provider == null) {
      throw new NullPointerException("provider must not be null");
    }
    Provider p = provider.length() == 0 ? null : Security.getProvider(provider);
    if (p == null) {
      throw new NoSuchProviderException("No such provider: " + provider);
    }
    return getInstance(mechanismType, p);
  }

  /**
   * Instantiates the class named by the provider's "XMLEncryptionFactory.<mechanismType>" entry,
   * or returns null if the provider has no such entry.
   */
  private static XMLEncryptionFactory newFactory(String mechanismType, Provider provider) {
    Provider.Service service = provider.getService("XMLEncryptionFactory", mechanismType);
    if (service == null) {
      return null;
    }
    Object obj;
    try {
      obj = service.newInstance(null);
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchMechanismException(e);
    }
    if (!(obj instanceof XMLEncryptionFactory)) {
      throw new NoSuchMechanismException("Class " + service.getClassName() + " of provider "
          + provider.getName() + " is not an XMLEncryptionFactory");
    }
    XMLEncryptionFactory factory = (XMLEncryptionFactory) obj;
    factory.mechanismType_ = mechanismType;
    factory.provider_ = provider;
    return factory;
  }

  public final String getMechanismType() {
    return mechanismType_;
  }

  public final Provider getProvider() {
    return provider_;
  }

  public abstract boolean isFeatureSupported(String feature);

  public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties properties, String id);

  public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties properties, String id,
      CipherReference cipherRef);

  public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey key, EncryptionMethod encMethod,
      KeyInfo keyInfo, EncryptionProperties properties, List references, String id,
      String carriedKeyName, String recipient);

  public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey key, EncryptionMethod encMethod,
      KeyInfo keyInfo, EncryptionProperties properties, List references, String id,
      String carriedKeyName, String recipient, CipherReference cipherRef);

  public abstract EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize,
      EncryptionMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  public abstract AgreementMethod newAgreementMethod(String algorithm, byte[] kaNonce,
      XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo,
      AgreementMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  public abstract CanonicalizationMethod newCanonicalizationMethod(String algorithm,
      C14NMethodParameterSpec params)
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
