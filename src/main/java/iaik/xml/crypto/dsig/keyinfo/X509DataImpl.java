/*
 * Holds and converts the entries of an XML Signature X509Data element: subject-name strings,
 * subject key identifiers as byte arrays, X509 certificates, CRLs and other XML structures. The
 * node constructor fills content_ in document order by reading each child element. The list
 * constructor takes caller content after checking entry types and name syntax. marshal walks
 * content_ in order and emits one child per entry, so list order becomes element order. Both
 * constructors reject empty content, and getContent exposes the list read-only.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class X509DataImpl extends XmldsigDOMStructure implements X509Data {
	/**
	 * Mixed list of String, byte[], X509Certificate, X509CRL and XMLStructure entries; its order
	 * is the order of the marshalled children.
	 */
	protected List content_;

	public X509DataImpl(DOMCryptoContext context, Node node)
		throws MarshalException {
		super(node);

		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		
		// The list must exist before unmarshal, since unmarshalStructures appends to it.
		content_ = new ArrayList();

		unmarshal(context);

		if (content_.isEmpty()) {
			throw new MarshalException("The content of element '" + node + "' is not complete.");
		}
	}

	public X509DataImpl(List content) {
		if (content == null) {
			throw new NullPointerException("Argument 'content' must not be null.");
		}

		if (content.isEmpty()) {
			throw new IllegalArgumentException("List 'content' must not be empty.");
		}

		// Utils.copyList is given the five accepted entry types.
		content_ = Utils.copyList(
			content,
			new Class[] { 
				String.class, 
				byte[].class, 
				X509Certificate.class, 
				X509CRL.class, 
				XMLStructure.class },
			"content",
			false,
			false);

		// Every String entry must parse as an RFC 2253 name, but it is kept exactly as given. The
		// node constructor instead stores the parser's RFC 2253 re-serialization, so the two paths
		// may hold differently spelled strings for the same name.
		for(Iterator it = content_.iterator(); it.hasNext();) {
			Object object = it.next();
			if (object instanceof String) {
				try {
					new RFC2253NameParser((String)object).parse();
				} catch (RFC2253NameParserException e) {
					throw new IllegalArgumentException("SubjectName '" + object + "' is not RFC 2253 compliant.");
				}
			}
		}
	}

	public String getLocalName() {
		return "X509Data";
	}

	/**
	 * @see javax.xml.crypto.dsig.keyinfo.X509Data#getContent()
	 */
	public List getContent() {
		// Callers get a read-only view of the list; the entries in it are the stored objects
		// themselves.
		return Collections.unmodifiableList(content_);
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
		Node node = super.marshal(context, parent, nextSibling);
		Document doc;
		String nsPrefix;

		// Each branch maps one entry type to its child element: String to X509SubjectName text,
		// byte[] to X509SKI, and certificates and CRLs to X509Certificate and X509CRL holding
		// their DER encodings.
		for (Iterator it = content_.iterator(); it.hasNext();) {
			Object item = it.next();
			if (item instanceof String) {
				doc = DOMUtils.getOwnerDocument(parent);
				nsPrefix = context.getNamespacePrefix(
					"http://www.w3.org/2000/09/xmldsig#",
					context.getDefaultNamespacePrefix());

				Element snElement =
					doc.createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						getQualifiedName(nsPrefix, "X509SubjectName"));
				DOMUtils.addTextToElement(snElement, (String)item);
				node.appendChild(snElement);
				
			} else if (item instanceof byte[]) {
				doc = DOMUtils.getOwnerDocument(parent);
				nsPrefix = context.getNamespacePrefix(
					"http://www.w3.org/2000/09/xmldsig#",
					context.getDefaultNamespacePrefix());

				Element skiElement =
					doc.createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						getQualifiedName(nsPrefix, "X509SKI"));
				addBytesToElement(skiElement, (byte[]) item, context);
				node.appendChild(skiElement);

			} else if (item instanceof X509Certificate) { 
				doc = DOMUtils.getOwnerDocument(parent);
				nsPrefix = context.getNamespacePrefix(
					"http://www.w3.org/2000/09/xmldsig#",
					context.getDefaultNamespacePrefix());

				Element certElement =
					doc.createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						getQualifiedName(nsPrefix, "X509Certificate"));
				try {
					addBytesToElement(certElement, ((X509Certificate) item).getEncoded(), context);
				} catch (CertificateEncodingException e) {
					throw new MarshalException("Failed to encode X509Certificate." ,e);
				}
				node.appendChild(certElement);

			} else if (item instanceof X509CRL) {
				doc = DOMUtils.getOwnerDocument(parent);
				nsPrefix = context.getNamespacePrefix(
					"http://www.w3.org/2000/09/xmldsig#",
					context.getDefaultNamespacePrefix());

				Element crlElement =
					doc.createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						getQualifiedName(nsPrefix, "X509CRL"));
				try {
					addBytesToElement(crlElement, ((X509CRL) item).getEncoded(), context);
				} catch (CRLException e) {
					throw new MarshalException("Failed to encode X509CRL.", e);
				}
				node.appendChild(crlElement);
			} else if (item instanceof DOMStructure) {
				DOMStructure domStructure = (DOMStructure)item; 
				super.putChildStructure(domStructure);
				domStructure.marshal(context, getNode(), null);
			} else {
				if (item instanceof javax.xml.crypto.dom.DOMStructure) {
					Node childNode = ((javax.xml.crypto.dom.DOMStructure)item).getNode();
					// A DOM node owned by another document cannot be appended directly, so a deep
					// copy is imported into the target document first; the copy, not the caller's
					// node, becomes the child.
					if (childNode.getOwnerDocument() != node.getOwnerDocument()) {
						childNode = node.getOwnerDocument().importNode(childNode, true);
					}
					node.appendChild(childNode);
				} else {
					// Entries of any other XMLStructure type abort marshalling here, after the
					// earlier entries have already been appended.
					throw new MarshalException("X509Data supports the DOM marshaling mechanism only.");
				}
			}
		}

		return node;
	}

	/**
	 * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context) throws MarshalException {
		if (childNodes == null) {
			return;
		}

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);

			// Non-element children and elements outside the XML Signature namespace are skipped.
			if (childNode.getNodeType() == Node.ELEMENT_NODE
				&& childNode.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) {

				if (childNode.getLocalName().equals("X509SubjectName")) {
					String subjectName = DOMUtils.getAllTextFromChildren((Element)childNode);
					try {
						// Trimming happens only when the context property is exactly Boolean.TRUE;
						// a string "true" or a missing property leaves surrounding whitespace,
						// which then reaches the parser.
						Object trimNames = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
						if (Boolean.TRUE.equals(trimNames)) {
							subjectName = subjectName.trim();
						}
						Name sn = new RFC2253NameParser(subjectName).parse();
						// The stored string is the parsed name re-serialized in RFC 2253 form, not
						// the raw element text.
						content_.add(sn.getRFC2253String());
					} catch (final RFC2253NameParserException e) {
						// The anonymous subclass reports the parse failure through getCause, so
						// callers can still reach the parser's exception.
						throw new MarshalException("X509SubjectName '" + subjectName + "' is not RFC 2253 compliant.") {
							public Throwable getCause() {
								return e;
							}
						};
					}
				} else if (childNode.getLocalName().equals("X509SKI")) {
					byte[] subjectKeyId = getBytesFromElement((Element) childNode);
					content_.add(subjectKeyId);
				} else if (childNode.getLocalName().equals("X509Certificate")) {
					InputStream certBytes	= getBytesFromElementStream((Element) childNode);
					try {
						// Certificate bytes are streamed from the element straight into a
						// CertificateFactory; any parse failure becomes a MarshalException
						// carrying the factory's message and cause, and CRLs below are handled the
						// same way.
						CertificateFactory cf 	= CertificateFactory.getInstance("X509");
						X509Certificate cert 	= (X509Certificate)cf.generateCertificate(certBytes);
						content_.add(cert);
					} catch (CertificateException e) {
						throw new MarshalException("Failed to parse X509Certificate. " + e.getMessage(), e);	
					}
				} else if (childNode.getLocalName().equals("X509CRL")) {
					InputStream crlBytes	= getBytesFromElementStream((Element) childNode);
					try {
						CertificateFactory cf 	= CertificateFactory.getInstance("X509");
						X509CRL crl 			= (X509CRL)cf.generateCRL(crlBytes);
						content_.add(crl);
					} catch (CertificateException e) {
						throw new MarshalException("Failed to parse X509CRL. " + e.getMessage(), e);
					} catch (CRLException e) {
						throw new MarshalException("Failed to parse X509CRL. " + e.getMessage(), e);
					}
				} else {
					// Other XML Signature elements are handed to getInstance. If it returns null,
					// the raw node is kept wrapped in a javax DOMStructure, so unrecognised
					// children stay in content_ and are re-emitted by marshal.
					DOMStructure childStructure = getInstance(childNode, context);
					if (childStructure != null) {
						content_.add(childStructure);
					} else {
						content_.add(new javax.xml.crypto.dom.DOMStructure(childNode));
					}
				}
			}
		}
	}

}
