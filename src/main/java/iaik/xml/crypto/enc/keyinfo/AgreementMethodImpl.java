/*
 * Models an XML Encryption AgreementMethod element and derives a symmetric key from a
 * Diffie-Hellman or elliptic-curve key agreement. When unmarshalling, KA-Nonce, OriginatorKeyInfo
 * and RecipientKeyInfo children are routed through getInstance and putChildStructure, and every
 * other child goes to the superclass as parameter content. getAlgorithmInstanceUncaught then
 * converts those parameters to a spec and takes the DigestMethod from it. For key derivation,
 * setPrivateKey must be called before generateSecretKey. That method gets the shared secret from
 * generateAgreedSecret and hashes it repeatedly with a counter, the algorithm URI, the nonce and
 * the key size until the key is filled.
 */
package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;
import iaik.xml.crypto.utils.Nodes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgreementMethodImpl extends AlgorithmMethodImpl 
										implements AgreementMethod 
{

	/**
	 *
	 * Creates an AgreementMethodImpl by unmarshalling the given DOM node.
	 *
	 * @param context the DOMCryptoContext used for unmarshalling.
	 * @param node The underlying AgreementMethod DOM node.
	 */
	public AgreementMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		unmarshal(context);
		// If unmarshalling left no algorithm URI, the element is rejected as incomplete before any
		// parameter handling.
		if (algorithm_ == null) {
			throw new MarshalException("The content of element '" + node + "' is not complete.");
		}
		try {
			// Resolving the algorithm here turns unmarshalled parameters into spec_ and picks up
			// their DigestMethod. A lookup failure becomes a MarshalException.
			getAlgorithmInstanceUncaught(null);
		} catch (NoSuchAlgorithmException nsae) {
			throw new MarshalException(nsae);
		}
	}
	
	/**
	 * Creates an AgreementMethodImpl from the given algorithm, KA-Nonce,
	 * originator and recipient key infos and parameters.
	 */
	public AgreementMethodImpl(String algorithm, byte[] kaNonce, KeyInfoImpl originiatorKeyInfo, KeyInfoImpl recipientKeyInfo, AgreementMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		super(algorithm, params);
		this.originiatorKeyInfo_ = originiatorKeyInfo;
		// The supplied key infos are renamed to the xmlenc element names. putChildStructure also
		// matches on these names.
		if (this.originiatorKeyInfo_ != null) {
			this.originiatorKeyInfo_.setLocalname("OriginatorKeyInfo");
			this.originiatorKeyInfo_.setNamsepace("http://www.w3.org/2001/04/xmlenc#");
		}
		this.recipientKeyInfo_ = recipientKeyInfo;
		if (this.recipientKeyInfo_ != null) {
			this.recipientKeyInfo_.setLocalname("RecipientKeyInfo");
			this.recipientKeyInfo_.setNamsepace("http://www.w3.org/2001/04/xmlenc#");
		}
		if (kaNonce != null) {
			this.kaNonce_ = new KANonceImpl(kaNonce);
		}
		// Only a DHKeyAgreementParameterSpec carries a DigestMethod. Any other or null parameters
		// leave digestMethod_ null, so key derivation uses SHA-1.
		if (null != params) {
			if (params instanceof DHKeyAgreementParameterSpec) {
				this.digestMethod_ = 
					(DigestMethodImpl)((DHKeyAgreementParameterSpec)params).getDigestMethod();
			}
		}
	}
	
	
	protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
		super.getParamInstanceUncaught(purpose);
		if (params_ != null) {
			try {
				this.spec_ = params_.getParameterSpec(this.getParameterSpecClass());
				// Unmarshalled parameters carry the DigestMethod that the key derivation reads.
				if (spec_ instanceof DHKeyAgreementParameterSpec) {
					this.digestMethod_ = (DigestMethodImpl)((DHKeyAgreementParameterSpec)spec_).getDigestMethod();
				}
			} catch (final InvalidParameterSpecException e) {
				// An unconvertible parameter spec is reported as a NoSuchAlgorithmException whose
				// getCause returns the original exception.
				throw new NoSuchAlgorithmException() {
					public Throwable getCause() {
						return e;
					}
				};
			}
		}
	}
	
	
	public String getLocalName() {
		return "AgreementMethod";
	}
	
	public byte[] getKANonce() {
		return (kaNonce_ != null) ? kaNonce_.getValue() : null;
	}

	public XMLStructure getOriginatorKeyInfo() {
		return this.originiatorKeyInfo_;
	}

	public XMLStructure getRecipientKeyInfo() {
		return this.recipientKeyInfo_;
	}
	
	public String getNamespace() {
		return "http://www.w3.org/2001/04/xmlenc#";
	}
	
	protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context) throws MarshalException {
		// Children other than the three xmlenc elements are collected here and passed to the
		// superclass as parameter content. This includes text nodes and any DigestMethod element.
		List params = new ArrayList();
		for (int i= 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (
				(node.getNodeType() == Node.ELEMENT_NODE && 
				("KA-Nonce".equals(node.getLocalName())) &&
				("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI())))
				||
				(node.getNodeType() == Node.ELEMENT_NODE && 
				("OriginatorKeyInfo".equals(node.getLocalName())) &&
				("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI())))
				||
				(node.getNodeType() == Node.ELEMENT_NODE && 
				("RecipientKeyInfo".equals(node.getLocalName())) &&
				("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI())))
				){
				DOMStructure structure = this.getInstance(node, context);
				// getInstance may return null, and such a child is dropped.
				if (structure != null) {
					this.putChildStructure(structure);
				}
			} else {
				params.add(node);
			}
		}
		super.unmarshalStructures(Nodes.nodeList(params), context);
	}
	
	/**
	 * Lists the present children in the order KA-Nonce, DigestMethod, OriginatorKeyInfo,
	 * RecipientKeyInfo, skipping null ones.
	 */
	protected List getChildStructures() {
		List structures = new ArrayList();
		if (this.kaNonce_ != null) {
			structures.add(this.kaNonce_);
		}
		if (this.digestMethod_!= null) {
			structures.add(this.digestMethod_);
		}
		if (this.originiatorKeyInfo_!= null) {
			structures.add(this.originiatorKeyInfo_);
		}
		if (this.recipientKeyInfo_ != null) {
			structures.add(this.recipientKeyInfo_);
		}
		return structures;
	}
	
	/**
	 * Key infos are routed by local name and namespace. Anything else, including a KeyInfoImpl
	 * with another name, is handed to the superclass.
	 */
	protected void putChildStructure(DOMStructure structure) throws MarshalException {
		if (structure instanceof KANonceImpl) {
			this.kaNonce_ = (KANonceImpl)structure;
		} else if (structure instanceof KeyInfoImpl) {
			KeyInfoImpl keyInfo = (KeyInfoImpl)structure;
			if ("OriginatorKeyInfo".equals(keyInfo.getLocalName()) &&
					"http://www.w3.org/2001/04/xmlenc#".equals(keyInfo.getNamespace())) {
				this.originiatorKeyInfo_ = keyInfo;
			} else if ("RecipientKeyInfo".equals(keyInfo.getLocalName()) &&
					"http://www.w3.org/2001/04/xmlenc#".equals(keyInfo.getNamespace())) {
				this.recipientKeyInfo_ = keyInfo;
			} else super.putChildStructure(structure);
		} else super.putChildStructure(structure);
	}

	
	protected KeyInfoImpl originiatorKeyInfo_;
	protected KeyInfoImpl recipientKeyInfo_;
	protected KANonceImpl kaNonce_;
	/**
	 * Hash used by generateSecretKey. Null means SHA-1.
	 */
	protected DigestMethodImpl digestMethod_;
	
	public SecretKey generateSecretKey(EncryptionMethod em, PublicKey pubKey) throws XMLEncryptionException {
		SecretKeySpec keySpec = null;
		
		try {
			byte[] ZZ = null;
			// The key type selects the agreement: an EC private key uses ECDH and a DHPrivateKey
			// uses DH.
			if (privateKey_ == null) {
				throw new XMLEncryptionException("KeyAgreement has been called without private key!");
			} else if (EccProviderAdapter.isEcPrivateKey(privateKey_)) {
				ZZ = generateAgreedSecret(privateKey_, pubKey, "ECDH");
			} else if (privateKey_ instanceof DHPrivateKey) {
				ZZ = generateAgreedSecret(privateKey_, pubKey, "DH");
			}
			String algorithm = em.getAlgorithm();
			byte[] algBytes = algorithm.getBytes();
			int counter = 1;
			byte[] nonce = this.getKANonce();
			byte[] keyBitSize;
			Integer keyBitSizeInt;
			// An explicit KeySize takes precedence. Otherwise the size comes from the known AES
			// and triple-DES URIs, so for example aes192-cbc gives 192.
			if (em.getKeySize() != null) {	
				keyBitSizeInt = em.getKeySize();
			} else {
				if (getBitSizeFromURI(algorithm) == null) {
					throw new XMLEncryptionException("No keySize found for the provided algorithm: "+algorithm);
				}
				keyBitSizeInt = getBitSizeFromURI(algorithm);
				
			}
			// The size enters the hash as decimal text, so 256 is hashed as the characters "256".
			keyBitSize = keyBitSizeInt.toString().getBytes();
			MessageDigest md;
			if (digestMethod_ != null){ // if DigestMethod is set in AgreementMethod element, use it.
				md = MessageDigest.getInstance(digestMethod_.getAlgorithm());
			}
			else{ // if DigestMethod is not set, use SHA-1 as default.
				md = MessageDigest.getInstance("SHA-1");
			} 
			int digestLength = md.getDigestLength();
			// Bits are divided down to bytes, so 192 gives a 24-byte key.
			int keySize = keyBitSizeInt.intValue() / 8; // key length in bytes
			byte[] tmp;
			byte[] finalKey = new byte[keySize];
			int i = 0;
			// Each round hashes ZZ, the counter, the URI, the optional nonce and the size text.
			// Example with SHA-1 (20 bytes) and a 24-byte key: round "01" runs with i=0 < 4 and
			// copies 20 bytes. Round "02" runs with i=20, which is not below 4, so it copies
			// 24-20=4 bytes. i then becomes 40 and the loop ends.
			while (i < keySize) {
				byte[] ctr = getBytesFromCounter(counter); 
				md.update(ZZ);
				md.update(ctr);
				md.update(algBytes);
				if (nonce != null) {
					md.update(nonce);
				}
				md.update(keyBitSize);
				// digest() also resets md, so each round starts from an empty hash.
				tmp = md.digest();
				int tmpLength;
				if (i <keySize - digestLength) {
					tmpLength = digestLength;
				} else {
					tmpLength = keySize - i;
				}
				System.arraycopy(tmp, 0, finalKey, i, tmpLength);
				i+=digestLength;
				counter++;
			}
			
			// Any URI containing "tripledes" yields a DESede key, and every other URI yields an
			// AES key.
			keySpec = new SecretKeySpec(finalKey , (algorithm.indexOf("tripledes") != -1) ? "DESede" : "AES");
		} catch (NoSuchAlgorithmException e) {
			throw new XMLEncryptionException("Failed to derive the key. " + e.getMessage(), e);
		}
		
		return (keySpec);
	}
	
	
	protected byte[] generateAgreedSecret(final PrivateKey privKey, PublicKey pubKey, String algorithm) throws XMLEncryptionException {
		KeyAgreement ka = null;
		byte[] ZZ = null;
		try {
			String algName = algorithm;
			// A delegation provider registered for KeyAgreement.<alg> is preferred over the
			// default provider lookup.
			Provider provider = XSecProvider.getDelegationProvider("KeyAgreement."+algName, null);
			if(provider != null)
			{ 
				try
				{
					ka = KeyAgreement.getInstance(algName, provider);
				} catch (final NoSuchMethodError e0) {
					// fall back to looking up the KeyAgreement by provider name
					try {
						ka = KeyAgreement.getInstance(algName, provider.getName());
					} catch (final NoSuchProviderException e1) {
						throw new NoSuchAlgorithmException("KeyAgreement."+algName+ " delegation provider not registered, any more."){
							public Throwable getCause() {
								return e1;
							}
						};
					}
				}
			}
			if (ka == null) {
				ka = KeyAgreement.getInstance(algName);
			}
			// A single phase with the peer public key completes the two-party agreement. The raw
			// secret returned is ZZ.
			ka.init(privKey);
			ka.doPhase(pubKey, true);
			ZZ = ka.generateSecret();
		}
		catch (final NoSuchAlgorithmException e) {
			// Lookup and key failures are rethrown as XMLEncryptionException whose getCause
			// returns the original exception.
			throw new XMLEncryptionException() {
				public Throwable getCause() {
					return e;
				}
			};
		}
		catch (final InvalidKeyException e) {
			throw new XMLEncryptionException() {
				public Throwable getCause() {
					return e;
				}
			};
		}
		return ZZ;
	}
	
	/**
	 * Must be called before generateSecretKey, which rejects a null private key.
	 */
	public void setPrivateKey(PrivateKey key) {
		this.privateKey_ = key;
	}
	
	private PrivateKey privateKey_;
	
	
	/**
	 * Encodes the counter as two uppercase hex characters, for example 1 as "01" and 26 as "1A".
	 * Only the low eight bits count, so 256 gives "00".
	 */
	private static byte[] getBytesFromCounter(int bytevalue) {
		String ctrString = new String(toHexChars(bytevalue)).toUpperCase();
		return ctrString.getBytes();
	}
	
	private static char[] toHexChars(int byteValue) {
		return new char[] {getHexDigit((byteValue >>> 4) & 0x0F), getHexDigit(byteValue & 0x0F)};
	}

	private static char getHexDigit(int nibble) {  
		// Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'.
		return (char)(nibble < 0xA ? '0' + nibble : 'A' + (nibble - 0xA));
	}
	
	/**
	 * Gives the key length in bits for the AES and triple-DES block-cipher and key-wrap URIs, with
	 * triple-DES counted as 192. Any other URI gives null.
	 */
	private static Integer getBitSizeFromURI(String uri)
	{
		Integer bitSize = null;
		
		if(uri.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc") ||
				uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128"))
		{
			bitSize = new Integer(128);
		}
		else if(uri.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc") ||
				uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192"))
		{
			bitSize = new Integer(192);
		}
		else if(uri.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc") ||
				uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256"))
		{
			bitSize = new Integer(256);	
		}
		else if(uri.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc") || 
				uri.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))
		{
			bitSize = new Integer(192);	
		}
		
		return bitSize;
	}
	
	/**
	 * When the algorithm is resolved, parameters are converted to this spec class.
	 */
	protected Class getParameterSpecClass() {
		return AgreementMethodParameterSpec.class; 
	}
	
}
