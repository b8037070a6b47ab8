package iaik.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.KeyReference;

import org.w3c.dom.Node;

/**
 * This class is an implementation of the <code>KeyReference</code> interface.
 */
public class KeyReferenceImpl extends ReferenceTypeImpl implements
    KeyReference {

  /**
   * Create a new <code>KeyReferenceImpl</code> object.
   * 
   * @param context
   *          the context used for unmarshalling
   * @param eltKeyReference
   *          the node to unmarshal
   * @throws MarshalException
   *           if the element has no URI
   */
  public KeyReferenceImpl(final DOMCryptoContext context,
      final Node eltKeyReference) throws MarshalException {
    // The node is handed to the superclass before the context check, so a null context fails only
    // after that.
    super(eltKeyReference);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Unmarshalling is expected to set uri_ from the element's URI attribute.
    unmarshal(context);

    // A KeyReference without a URI is rejected.
    if (uri_ == null) {
      throw new MarshalException("The content of element '" + eltKeyReference
          + "' is not complete.");
    }
  }

  /**
   * Create a new <code>KeyReferenceImpl</code> object.
   * 
   * @param uri
   *          the referenced URI
   * @param type
   *          the type
   * @param content
   *          the content structures
   */
  public KeyReferenceImpl(final String uri, final String type,
      final List content) {
    super(uri, type, content);
  }

  public String getLocalName() {
    return "KeyReference";
  }

  /**
   * Fixes the element to the XML Encryption namespace rather than the namespace of the inherited
   * base class.
   */
  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }
}
