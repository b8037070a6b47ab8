package iaik.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.DataReference;

import org.w3c.dom.Node;

/**
 * The <code>DataReferenceImpl</code> class provides access to the <code>DataReference</code>
 * element of the XML Encryption namespace. The local name of that class is the same as the underlying XML element.
 */
public class DataReferenceImpl extends ReferenceTypeImpl implements DataReference {

  /**
   * Creates a DataReferenceImpl from the given node.
   */
  public DataReferenceImpl(DOMCryptoContext cryptoContext, Node node) throws MarshalException {
    // When read from a node, a DataReference must carry a URI. Otherwise the element is rejected
    // as incomplete.
    super(node);
    if (cryptoContext == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(cryptoContext);
    if (uri_ == null){
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    } 
  }
    
  /**
   * Creates a DataReferenceImpl.
   * 
   * @param uri The <code>uri</code> attribute.
   * @param type The <code>type</code> attribute.
   * @param content The content of the element.
   */
  public DataReferenceImpl(String uri, String type, List content) {
    // All arguments are passed unchanged to ReferenceTypeImpl. No null check on uri is made in
    // this class.
    super(uri, type, content);
  }

  public String getLocalName() {
    return "DataReference";
  }

  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }

}
