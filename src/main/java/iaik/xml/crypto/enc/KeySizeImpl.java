package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the <code>KeySize</code> element.
 */
public class KeySizeImpl extends XencDOMStructure {

  /**
   * holds the key size
   */
  protected int keySize_;

  /**
   * Create a new <code>KeySizeImpl</code> from an existing
   * <code>Element</code>.
   * 
   * @param context
   *          DOMCryptoContext
   * @param elm
   *          Element that need to be parsed
   * @throws MarshalException
   */
  public KeySizeImpl(final DOMCryptoContext context, final Node elm)
      throws MarshalException {
    super(elm);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(context);
  }

  /**
   * Create a new <code>KeySizeImpl</code> from a key size value.
   * 
   * @param keySize
   *          int
   */
  public KeySizeImpl(final int keySize) {
    // This constructor does no range check, so zero or negative sizes are stored and later written
    // as they are.
    this.keySize_ = keySize;
  }

  /**
   * Return the local name of the <code>KeySizeImpl</code> element.
   * 
   * @return String the local name
   */
  public String getLocalName() {
    return "KeySize";
  }

  /**
   * Return the key size.
   * 
   * @return int - the key size
   */
  public int getKeySize() {
    return keySize_;
  }

  /**
   * Marshal the <code>KeySizeImpl</code>.
   * 
   * @param context
   *          DOMCryptoContext
   * @param parent
   *          Node
   * @param nextSibling
   *          Node
   * @throws MarshalException
   *           if marshalling fails
   */
  protected Element marshalElement(final DOMCryptoContext context,
      final Node parent, final Node nextSibling) throws MarshalException {

    Element elm = super.marshalElement(context, parent, nextSibling);

    // Written as decimal text, e.g. 256 becomes "256".
    DOMUtils.addTextToElement(elm, keySize_ + "");

    return elm;
  }

  protected void unmarshalElement(final DOMCryptoContext context,
      final Element elm) throws MarshalException {
    super.unmarshalElement(context, elm);

    // All child text is joined first, so text split across several nodes is parsed as one value.
    String keySize = DOMUtils.getAllTextFromChildren(elm);
    try {
      // Integer parsing does not trim, so surrounding whitespace such as " 128 " or an empty text
      // makes parsing fail. That NumberFormatException is turned into a MarshalException.
      keySize_ = new Integer(keySize).intValue();
    } catch (NumberFormatException nfe) {
      throw new MarshalException("Failed to parse KeySize value '" + keySize
          + "'.", nfe);
    }
  }
}
