/*
 * Converts between a DSA public key and the XML Signature DSAKeyValue element. Marshalling appends
 * child elements in the order P, Q, G, Y. Each value is written as bytes through
 * addBytesToElement. Unmarshalling reads the same children back from the signature namespace. It
 * then builds the key through the JCA "DSA" KeyFactory and stores it in publicKey_, which marshal
 * later casts back to DSAPublicKey.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSAKeyValueImpl extends KeyValueType {
  
  /**
   * The node constructor only succeeds if unmarshal(context) leaves a key in publicKey_. A missing
   * context throws NullPointerException after super(node) has already run. An incomplete element
   * gives a MarshalException.
   */
  public DSAKeyValueImpl(DOMCryptoContext context, Node node)
      throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(context);

    if (publicKey_ == null) {
      throw new MarshalException("The content of element '" + node
          + "' is not complete.");
    }
  }
  
  /**
   * The null check for the key happens in the KeyValueType constructor.
   */
  public DSAKeyValueImpl(DSAPublicKey publicKey) {
    super(publicKey);
  }
  
  public String getLocalName() {
    return "DSAKeyValue";
  }
  
  public Node marshal(DOMCryptoContext context, Node parent, Node sibling)
      throws MarshalException {

    // The element returned by the superclass is the DSAKeyValue element that the P, Q, G and Y
    // children are appended to.
    Node retVal = super.marshal(context, parent, sibling);
    Document doc = DOMUtils.getOwnerDocument(parent);

    String dsPrefix = context.getNamespacePrefix(
        XMLSignature.XMLNS, context.getDefaultNamespacePrefix());

    // The cast holds because both constructors only ever store a DSAPublicKey in publicKey_.
    DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey_;
    DSAParams params = dsaPublicKey.getParams();

    if (params != null) {
      BigInteger p = params.getP();
      BigInteger q = params.getQ();

      // P and Q are written as a pair. If only one of them is known, neither is emitted.
      if (p != null && q != null) {

        Element pElement = doc.createElementNS(XMLSignature.XMLNS,
          getQualifiedName(dsPrefix, "P"));
      
        Element qElement = doc.createElementNS(XMLSignature.XMLNS,
          getQualifiedName(dsPrefix, "Q"));
      
        addBytesToElement(pElement, DOMUtils.bigInteger2byteArray(p), 
            context);

        addBytesToElement(qElement, DOMUtils.bigInteger2byteArray(q),
            context);

        retVal.appendChild(pElement);
        retVal.appendChild(qElement);
      }

      BigInteger g = params.getG();
      
      if (g != null) {
        Element gElement = doc.createElementNS(XMLSignature.XMLNS,
          getQualifiedName(dsPrefix, "G"));

        addBytesToElement(gElement, DOMUtils.bigInteger2byteArray(g),
            context);

        retVal.appendChild(gElement);
      }
    }

    // Y is written unconditionally and always comes last, after any domain parameters.
    BigInteger y = dsaPublicKey.getY();

    Element yElement = doc.createElementNS(XMLSignature.XMLNS,
      getQualifiedName(dsPrefix, "Y"));

    addBytesToElement(yElement, DOMUtils.bigInteger2byteArray(y),
        context);

    retVal.appendChild(yElement);

    return retVal;
  }
  
  protected void unmarshalStructures(NodeList children,
      DOMCryptoContext context) throws MarshalException {

    if (children == null) {
      return;
    }

    BigInteger p = null;
    BigInteger q = null;
    BigInteger g = null;
    BigInteger y = null;

    // When a name occurs more than once, each later occurrence overwrites the value read earlier,
    // so the last one wins.
    for (int i = 0; i < children.getLength(); i++) {

      Node node = children.item(i);

      if (node.getNodeType() == Node.ELEMENT_NODE) {

        if (!XMLSignature.XMLNS.equals(node.getNamespaceURI())) {
          // ignore elements from foreign namespaces
          continue;
        }

        if (node.getLocalName().equals("P")) {
          // The sign argument 1 makes the bytes an unsigned magnitude, so a single byte 0xFF reads
          // as 255 rather than -1.
          p = new BigInteger(1, getBytesFromElement((Element) node));
        } else if (node.getLocalName().equals("Q")) {
          q = new BigInteger(1, getBytesFromElement((Element) node));
        } else if (node.getLocalName().equals("G")) {
          g = new BigInteger(1, getBytesFromElement((Element) node));
        } else if (node.getLocalName().equals("Y")) {
          y = new BigInteger(1, getBytesFromElement((Element) node));
        }
      }
    }

    // Y is the only mandatory child, because without it there is no key to build.
    if (y == null) {
      throw new MarshalException("DSAKeyValue has no Y element.");
    }
    // Any of P, Q and G absent from the input is passed on as null.
    DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);

    // Both factory failures become the same MarshalException. The original exception is not
    // attached to it.
    try {
      KeyFactory kfactory = KeyFactory.getInstance("DSA");
      this.publicKey_ = (DSAPublicKey) kfactory.generatePublic(spec);
    } catch (NoSuchAlgorithmException ex) {
      throw new MarshalException("Failed to create DSA key.");
    } catch (InvalidKeySpecException ex) {
      throw new MarshalException("Failed to create DSA key.");
    }
  }
}
