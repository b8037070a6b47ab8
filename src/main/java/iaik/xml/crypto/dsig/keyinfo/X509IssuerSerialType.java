/*
 * Holds an X.509 issuer distinguished name and a certificate serial number, and converts them to
 * and from the X509IssuerName and X509SerialNumber children of an XML element. The name is kept in
 * parsed form, so it is checked on the way in and re-serialized as an RFC 2253 string on every
 * read and every marshal. Subclasses supply the element name and decide which fields must be
 * present after unmarshalling.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class X509IssuerSerialType extends DOMStructure implements X509IssuerSerial {
	/**
	 * Parsed issuer name; both getIssuerName and marshal output its RFC 2253 serialization, not
	 * the original input string.
	 */
	protected Name			  issuerName_;
	protected BigInteger 		serialNumber_;

	protected X509IssuerSerialType(Node node) {
		super(node);
	}

	protected X509IssuerSerialType(String issuerName, BigInteger serialNumber) {
		// The name is validated before the serial number is null-checked, so a bad name combined
		// with a null serial reports the name error.
		if (issuerName == null) {
			throw new NullPointerException("Argument 'issuerName' must not be null.");
		}
		RFC2253NameParser parser = new RFC2253NameParser(issuerName);
		try {
			this.issuerName_ = parser.parse();
		} catch (RFC2253NameParserException e) {
			throw new IllegalArgumentException("IssuerName '" + issuerName + "' is not RFC 2253 compliant. " + e.getMessage());
		}

		if (serialNumber == null) {
			throw new NullPointerException("Argument 'serialNumber' must not be null.");
		}
		this.serialNumber_ = serialNumber;
	}

	public String getIssuerName() {
		try {
			return issuerName_.getRFC2253String();
		} catch (RFC2253NameParserException e) {
			// The checked parser exception is rethrown unchecked, carrying only its message,
			// because the X509IssuerSerial getter declares no exceptions.
			throw new RuntimeException(e.getMessage());
		}
	}

	public BigInteger getSerialNumber() {
		return serialNumber_;
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
		Node node = super.marshal(context, parent, nextSibling);

		Document doc = DOMUtils.getOwnerDocument(parent);
		String nsPrefix = context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#",
			context.getDefaultNamespacePrefix());

		Element inElement = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", getQualifiedName(nsPrefix, "X509IssuerName"));
		try {
			DOMUtils.addTextToElement(inElement, issuerName_.getRFC2253String());
		} catch (RFC2253NameParserException e) {
			throw new MarshalException("Failed to convert issuer DN into an RFC 2253 compliant string. " + e.getMessage(), e);
		}
		node.appendChild(inElement);

		Element snElement =
			doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				getQualifiedName(nsPrefix, "X509SerialNumber"));
		// The serial is written in decimal, so a serial of 255 becomes the text 255.
		DOMUtils.addTextToElement(snElement, serialNumber_.toString());
      // When isNSDeclInScope reports the prefix as not bound, a namespace declaration attribute is
      // added to each of the two children.
      if (!isNSDeclInScope(nsPrefix, "http://www.w3.org/2000/09/xmldsig#")) {
         DOMUtils.createNSDeclAttribute(context, inElement, "http://www.w3.org/2000/09/xmldsig#");
         DOMUtils.createNSDeclAttribute(context, snElement, "http://www.w3.org/2000/09/xmldsig#");
      }
      node.appendChild(snElement);

		return node;
	}

	protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context) throws MarshalException {
		if (childNodes == null) {
			return;
		}

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);

			if (childNode.getNodeType() == Node.ELEMENT_NODE
				&& childNode.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) {

				if (childNode.getLocalName().equals("X509IssuerName")) {
					String issuerName = DOMUtils.getAllTextFromChildren((Element)childNode);
					// As in X509DataImpl, only a TrimNames property that is exactly Boolean.TRUE
					// trims the issuer text.
					Object trimNames = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
					if (Boolean.TRUE.equals(trimNames)) {
						issuerName = issuerName.trim();
					}
					try {
						issuerName_ = new RFC2253NameParser(issuerName).parse();
					} catch (final RFC2253NameParserException e) {
						throw new MarshalException("X509IssuerName '" + issuerName + "' is not RFC 2253 compliant.");
					}
				} else if (childNode.getLocalName().equals("X509SerialNumber")) {
					String serialNumberString = DOMUtils.getAllTextFromChildren((Element)childNode);
					try {
						// Only decimal text parses: surrounding whitespace or a hex form such as
						// 0xFF raises NumberFormatException, which is reported as a
						// MarshalException. A later X509SerialNumber child overwrites an earlier
						// one.
						serialNumber_ = new BigInteger(serialNumberString);
					} catch (NumberFormatException e) {
						throw new MarshalException("Failed to parse X509SerialNumber", e);
					}
				}
			}
		}
	}

}
