/*
 * Converts between a Diffie-Hellman public key and an xmlenc DHKeyValue element. Marshalling reads
 * P, Q, the generator, the public value, the seed and the generation counter from an ESDH public
 * key and appends each as a child element. Unmarshalling reads the same children into the value
 * fields and then rebuilds the key through an ESDH KeyFactory from the IAIK provider. Only
 * unmarshalStructures assigns the value fields, which the getters return.
 */
package iaik.xml.crypto.enc.keyinfo;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.xml.crypto.dsig.keyinfo.KeyValueType;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Models the XML Encryption <code>DHKeyValue</code> element, with its
 * <code>P</code>, <code>Q</code>, <code>Generator</code>, <code>Public</code>,
 * <code>seed</code> and <code>pgenCounter</code> child elements.
 */
public class DHKeyValueImpl extends KeyValueType {
	
	
	/**
	 * Values read while unmarshalling are decoded as unsigned big-endian, so a leading byte of
	 * 0x80 still gives a positive number.
	 */
	protected BigInteger primeP_ = null;
	protected BigInteger primeQ_ = null;
	protected BigInteger publicValue_ = null;
	protected BigInteger generator_ = null;
	protected byte[] seed_ = null;
	/**
	 * Stays 0 when no pgenCounter element is present.
	 */
	protected int pGenCounter_ = 0;
	
	
	/**
	 * Creates a DHKeyValueImpl by unmarshalling the given DOM node.
	 *
	 * @param context the DOMCryptoContext used for unmarshalling.
	 * @param node The underlying DHKeyValue DOM node.
	 */
	public DHKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		
		unmarshal(context);
		
	}
	
	
	/**
	 * Constructs a new <code>DHKeyValue</code> object with the specified
	 * <code>DHPublicKey</code>.
	 *
	 * @param pubkey the DH public key which the <code>DHKeyValue</code>
	 *   will represent
	 */
	public DHKeyValueImpl(DHPublicKey pubkey) {
		super(pubkey);
		
	}
	
	
	/**
	 * @see iaik.xml.crypto.dsig.keyinfo.KeyValueType#getLocalName()
	 */
	public String getLocalName() {
		return "DHKeyValue";
	}
	
	public String getNamespace() {
		return "http://www.w3.org/2001/04/xmlenc#";
	}
	
	
	/**
	 * Marshals the DH parameters and public value of the ESDH public key as
	 * child elements of the DHKeyValue element.
	 */
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
		
		// The superclass call returns the DHKeyValue node, and the values are appended to it as
		// children.
		Node node = super.marshal(context, parent, nextSibling);
		
		Document doc =  DOMUtils.getOwnerDocument(parent);
		// Looks up the xmlenc prefix, using the context's default prefix when none is mapped.
		String namespacePrefix = context.getNamespacePrefix("http://www.w3.org/2001/04/xmlenc#", context.getDefaultNamespacePrefix());
		
		// Only an ESDH key provides Q, the seed and the counter read below, so other key types are
		// rejected.
		if (!(publicKey_ instanceof ESDHPublicKey)) {
			throw new MarshalException("PublicKey must be of instance \"iaik.security.dh.DHPublicKey\"");
		}
		
		ESDHPublicKey dhPublicKey = ((ESDHPublicKey)publicKey_);
		ESDHParameterSpec params = (ESDHParameterSpec)dhPublicKey.getParams();
		
		BigInteger pValue = params.getP();
		BigInteger qValue = params.getQ();
		BigInteger gValue = params.getG();
		BigInteger publicValue = dhPublicKey.getY();
		byte[] seed = params.getSeed();
		Integer counter = new Integer(params.getPGenCounter());
		// pgenCounter is written as a CryptoBinary, the big-endian bytes of its value (300 as 0x012C, 0 as 0x00).
		byte[] counterBytes = (counter.intValue() == 0) ? new byte[1] : DOMUtils.bigInteger2byteArray(BigInteger.valueOf(counter.intValue()));
		
		
		// Children are written in the order P, Q, Generator, Public, seed, pgenCounter. Null P, Q,
		// Generator and seed are left out, but a null public value aborts marshalling.
		if (pValue != null) {
			Element childElement = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", getQualifiedName(namespacePrefix, "P"));
			addBytesToElement(childElement, DOMUtils.bigInteger2byteArray(pValue), context);
			node.appendChild(childElement);
		}
		if (qValue != null) {
			Element childElement = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", getQualifiedName(namespacePrefix, "Q"));
			addBytesToElement(childElement, DOMUtils.bigInteger2byteArray(qValue), context);
			node.appendChild(childElement);
		}
		if (gValue != null) {
			Element childElement = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", getQualifiedName(namespacePrefix, "Generator"));
			addBytesToElement(childElement, DOMUtils.bigInteger2byteArray(gValue), context);
			node.appendChild(childElement);
		}
		if (publicValue != null) {
			Element childElement = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", getQualifiedName(namespacePrefix, "Public"));
			addBytesToElement(childElement, DOMUtils.bigInteger2byteArray(publicValue), context);
			node.appendChild(childElement);
		} else throw new MarshalException("Value \"Public\" must not be null");
		
		if (seed != null) {
			Element childElement = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", getQualifiedName(namespacePrefix, "seed"));
			addBytesToElement(childElement, seed, context);
			node.appendChild(childElement);
		}
		// counter was just boxed, so this check always passes. pgenCounter is written even when it
		// is 0, as a single zero byte.
		if (counter != null) {
			Element childElement = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", getQualifiedName(namespacePrefix, "pgenCounter"));
			addBytesToElement(childElement, counterBytes, context);
			node.appendChild(childElement);
		}
		
		return node;
	}
	
	
	/**
	 * Reads the DH values from the child elements and builds the ESDH public key.
	 */
	protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context) throws MarshalException {
		
		// A null list returns without building the key.
		if (nodeList == null) {
			return;
		} 
		
		for (int i=0; i < nodeList.getLength(); i++) {
			
			Node node = nodeList.item(i);
			
			// Only xmlenc-namespace elements are read and other children are ignored. A repeated
			// element overwrites the earlier value.
			if (node.getNodeType() == Node.ELEMENT_NODE &&
					"http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI())) {
				if (node.getLocalName().equals("P")) {
					primeP_ = new BigInteger(1, getBytesFromElement((Element)node));
				} else if (node.getLocalName().equals("Q")) {
					primeQ_ = new BigInteger(1, getBytesFromElement((Element)node));
				} else if (node.getLocalName().equals("Public")) {
					publicValue_ = new BigInteger(1, getBytesFromElement((Element)node));
				} else if (node.getLocalName().equals("Generator")) {
					generator_ = new BigInteger(1, getBytesFromElement((Element)node));
				} else if (node.getLocalName().equals("seed")) {
					seed_ = getBytesFromElement((Element)node);
				} else if (node.getLocalName().equals("pgenCounter")) {
					// The counter is read as unsigned and narrowed to int, which keeps only the
					// low 32 bits.
					pGenCounter_ = new BigInteger(1, getBytesFromElement((Element)node)).intValue();
				} 
			}
			
		}
		
		// Children that were absent reach the key spec as null, or as 0 for the counter.
		ESDHPublicKeySpec publicKeySpec = new ESDHPublicKeySpec(publicValue_, primeP_, primeQ_, generator_, seed_, pGenCounter_);
		
		try {
			// The key is built by the IAIK provider. A missing provider or algorithm, or an
			// invalid spec, is reported as a MarshalException without its cause.
			KeyFactory keyFactory = KeyFactory.getInstance("ESDH", "IAIK");
			this.publicKey_ = (ESDHPublicKey)keyFactory.generatePublic(publicKeySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new MarshalException("Failed to create DH Public key");
		} catch (InvalidKeySpecException e) {
			throw new MarshalException("Failed to create DH Public key");
		} catch (NoSuchProviderException e) {
			throw new MarshalException("Failed to create DH Public key");
		}
		
	}
	

	public BigInteger getGenerator() {
		return generator_;
	}
	

	public int getPGenCounter() {
		return pGenCounter_;
	}


	public BigInteger getPrimeP() {
		return primeP_;
	}


	public BigInteger getPrimeQ() {
		return primeQ_;
	}


	public BigInteger getPublicValue() {
		return publicValue_;
	}


	/**
	 * Returns the stored array itself, so changes by the caller affect this object.
	 */
	public byte[] getSeed() {
		return seed_;
	}
	
	
	
}
