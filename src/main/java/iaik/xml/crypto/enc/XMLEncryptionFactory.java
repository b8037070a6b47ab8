/*
 * Creates this library's DOM-based XML Encryption structures. Each factory method forwards to a
 * constructor and casts interface arguments to this package's implementation classes, so arguments
 * from another implementation fail with ClassCastException. unmarshalEncryptedType parses the
 * element held by a DOM decrypt context and turns a wrong element type into a MarshalException.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.keyinfo.AgreementMethodImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.DataReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.KeyReference;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Element;

public class XMLEncryptionFactory extends
		javax.xml.crypto.enc.XMLEncryptionFactory {
	/**
	 * No feature name is reported as supported, whatever the input.
	 */
	public boolean isFeatureSupported(String feature) {
		return false;
	}

	public EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
			EncryptionMethod encMethod, KeyInfo keyInfo,
			EncryptionProperties properties, String id)
			throws IllegalArgumentException {
		// Passing null for the cipher reference creates encrypted data without a CipherReference.
		return new EncryptedDataImpl(toBeEncrypted,
				(EncryptionMethodImpl) encMethod,
				keyInfo,
				properties, id, null);
	}

	public EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
			EncryptionMethod encMethod, KeyInfo keyInfo,
			EncryptionProperties properties, String id,
			CipherReference cipherRef) throws IllegalArgumentException {

		// This overload requires a CipherReference; callers without one use the five-argument
		// form.
		if (cipherRef == null) {
			throw new NullPointerException(
					"Argument 'cipherRef' must not be null.");
		}

		return new EncryptedDataImpl(toBeEncrypted,
				(EncryptionMethodImpl) encMethod, keyInfo,
				properties, id,
				(CipherReferenceImpl) cipherRef);
	}

	public EncryptedKey newEncryptedKey(ToBeEncryptedKey key,
			EncryptionMethod encMethod, KeyInfo keyInfo,
			EncryptionProperties properties, List references, String id,
			String carriedKeyName, String recipient) {
		// Unlike newEncryptedData, keyInfo is cast to KeyInfoImpl here, so a KeyInfo from another
		// implementation fails; a null keyInfo passes the cast.
		return new EncryptedKeyImpl(key,
				(EncryptionMethodImpl) encMethod,
				(KeyInfoImpl) keyInfo, properties, references, id, carriedKeyName,
				recipient, null);
	}

	public EncryptedKey newEncryptedKey(ToBeEncryptedKey key,
			EncryptionMethod encMethod, KeyInfo keyInfo,
			EncryptionProperties properties, List references, String id,
			String carriedKeyName, String recipient, CipherReference cipherRef) {

		if (cipherRef == null) {
			throw new NullPointerException(
					"Argument 'cipherRef' must not be null.");
		}

		// The cipher reference is cast to CipherReferenceImpl, so only this package's references
		// are accepted.
		return new EncryptedKeyImpl(key,
				(EncryptionMethodImpl) encMethod,
				(KeyInfoImpl) keyInfo, properties, references, id, carriedKeyName,
				recipient, (CipherReferenceImpl) cipherRef);
	}

	public EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize, EncryptionMethodParameterSpec params) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		return new EncryptionMethodImpl(algorithm, keySize, params);
	}

	public AgreementMethod newAgreementMethod(String algorithm, byte[] kaNonce,
			XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo,
			AgreementMethodParameterSpec params) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		// Both key infos are cast to KeyInfoImpl, so any other XMLStructure throws
		// ClassCastException, while null passes the cast.
		return new AgreementMethodImpl(algorithm, kaNonce, (KeyInfoImpl) originatorKeyInfo,
				(KeyInfoImpl) recipientKeyInfo, params);
	}

	public CanonicalizationMethod newCanonicalizationMethod(
			String algorithm, C14NMethodParameterSpec params) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		// Canonicalization methods come from the signature package, not from the encryption one.
		return new CanonicalizationMethodImpl(algorithm, params);
	}

	public CipherReference newCipherReference(String uri, List transforms) {
		// The transforms list goes to the constructor unchanged; any checks on it happen there.
		return new CipherReferenceImpl(uri, transforms);
	}

	public DataReference newDataReference(String uri, List content) {
		// The reference type is always null for references made by this factory.
		return new DataReferenceImpl(uri, null, content);
	}

	public KeyReference newKeyReference(String uri, List content) {
		// A null uri throws NullPointerException from the ReferenceTypeImpl constructor.
		return new KeyReferenceImpl(uri, null, content);
	}

	public EncryptionProperties newEncryptionProperties(List properties, String id) {
		return new EncryptionPropertiesImpl(properties, id);
	}

	public EncryptionProperty newEncryptionProperty(List content, String target, String id,
			Map attributes) {
		// The attribute map values must be Attr nodes in the XML namespace, or the constructor
		// throws.
		return new EncryptionPropertyImpl(content, target, id, attributes);
	}

	public EncryptedType unmarshalEncryptedType(XMLDecryptContext context) throws MarshalException  {
		// Only DOM decrypt contexts are handled; any other context type leads to the
		// MarshalException below.
		if(context instanceof DOMDecryptContext) {
			
			Element node = ((DOMDecryptContext)context).getEncryptedData();
			
			try {
				// getInstance chooses the structure class from the element; if it is not an
				// EncryptedTypeImpl, the cast fails and is reported as a MarshalException, and a
				// null result is returned as null.
				return (EncryptedTypeImpl) DOMStructure.getInstance(node, (DOMDecryptContext)context);
			}
			catch (ClassCastException e) {
				throw new MarshalException("The element specified in context is not a valid EncryptedData or EncryptedKey element");
			}
		} else {
		
			throw new MarshalException("The DOM XML representation mechanism is supported only.");
		}
	}
}
