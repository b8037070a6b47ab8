/*
 * Binds the X509IssuerSerial element to the XML Signature namespace and local name, leaving
 * parsing, validation and marshalling to X509IssuerSerialType.
 */
package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * Contains a X509IssuerSerial element implementation.
 */
public class X509IssuerSerialImpl extends X509IssuerSerialType implements X509IssuerSerial {

	public X509IssuerSerialImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);

		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		unmarshal(context);

		// Both an issuer name and a serial number must have been read, so an element missing
		// either child is rejected even when the other one parsed.
		if (issuerName_ == null || serialNumber_ == null) {
			throw new MarshalException("The content of element '" + node + "' is not complete.");
		}
	}

	/**
	 * Both arguments are validated in the superclass constructor.
	 */
	public X509IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
		super(issuerName, serialNumber);
	}
	
    /**
     * @see javax.xml.crypto.XMLStructure#getLocalName()
     */
    public String getLocalName() {
        return "X509IssuerSerial";
    }
    
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }	
}
