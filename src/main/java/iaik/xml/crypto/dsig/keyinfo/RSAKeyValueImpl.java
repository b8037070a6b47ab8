/*
 * Represents an RSA public key as an XML Signature RSAKeyValue element, in both directions. The
 * node constructor reads the Modulus and Exponent children into publicKey_ through a KeyFactory,
 * and it rejects the element if no key results. The key constructor takes an existing key instead.
 * marshal writes the two values back as Modulus and Exponent children, in that order.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains the RSAKeyValue element implementation.
 *  
 */
public class RSAKeyValueImpl extends KeyValueType {

    public RSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        
        // The context is checked only after super(node), because the superclass call must come
        // first in a Java constructor.
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }

        unmarshal(context);
        
        
        // A null key after unmarshal means the element yielded no key, so this constructor does
        // not return a half-read object.
        if (publicKey_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    public RSAKeyValueImpl(RSAPublicKey publicKey) {
        super(publicKey);
    }
    
    /**
     * @see javax.xml.crypto.XMLStructure#getLocalName()
     */
    public String getLocalName() {
        return "RSAKeyValue";
    }

    /**
     * @see iaik.xml.crypto.dsig.keyinfo.KeyValueType#marshal(javax.xml.crypto.dom.DOMCryptoContext,
     *      org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Node node = super.marshal(context, parent, nextSibling);

        Document doc = DOMUtils.getOwnerDocument(parent);
        String nsPrefix = context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#",
                context.getDefaultNamespacePrefix());
        
        // The cast relies on publicKey_ holding an RSA key, which unmarshalStructures ensures by
        // casting the KeyFactory result.
        RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey_;

        BigInteger modulus = rsaPublicKey.getModulus();
        BigInteger exponent = rsaPublicKey.getPublicExponent();

        Element modulusElement = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", getQualifiedName(nsPrefix, "Modulus"));
        Element exponentElement = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", getQualifiedName(nsPrefix, "Exponent"));

        addBytesToElement(modulusElement, DOMUtils.bigInteger2byteArray(modulus), context);
        addBytesToElement(exponentElement, DOMUtils.bigInteger2byteArray(exponent), context);

        // Modulus is appended before Exponent, which is the child order the XML Signature
        // RSAKeyValue schema requires.
        node.appendChild(modulusElement);
        node.appendChild(exponentElement);
        
        return node;
    }

    /**
     * @see iaik.xml.crypto.dsig.keyinfo.KeyValueType#unmarshalStructures(org.w3c.dom.NodeList,
     *      javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context) throws MarshalException {
        if (childNodes == null) {
            return;
        }

        BigInteger modulus = null;
        BigInteger exponent = null;

        // Only element children in the XML Signature namespace count; text, comments and foreign
        // elements are skipped, and a repeated Modulus or Exponent overwrites the value read
        // earlier.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            
            if (childNode.getNodeType() == Node.ELEMENT_NODE
                    && "http://www.w3.org/2000/09/xmldsig#".equals(childNode.getNamespaceURI())) {
                
                if (childNode.getLocalName().equals("Modulus")) {
                    // Signum 1 reads the decoded bytes as an unsigned big-endian magnitude, so a
                    // single byte 0x80 becomes 128 rather than -128, and an empty byte array
                    // becomes zero.
                    modulus = new BigInteger(1,getBytesFromElement((Element) childNode));
                } else if (childNode.getLocalName().equals("Exponent")) {
                    exponent = new BigInteger(1,getBytesFromElement((Element) childNode));
                }
            }
        }
        
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        // A failed algorithm lookup and a rejected key spec both surface as the same
        // MarshalException message, without the underlying exception attached.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey_ = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new MarshalException("Failed to create RSA key.");
        } catch (InvalidKeySpecException e) {
            throw new MarshalException("Failed to create RSA key.");
        }
    }
}
