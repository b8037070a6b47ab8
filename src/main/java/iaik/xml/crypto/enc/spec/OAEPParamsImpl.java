package iaik.xml.crypto.enc.spec;

import iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the OAEPparams element. Its content is a byte array
 * which is marshaled to and unmarshaled from the element's text content.
 */
public class OAEPParamsImpl
    extends AlgorithmParameterImpl {
  
  
  /** the content of the OAEPparams element */
  protected byte[] params_;
  

  /**
   * Constructs a new OAEPparams from the given Node and CryptoContext. This
   * ctor is e.g. called during unmarshalling.
   * 
   * @param cryptoContext
   *          the CryptoContext used for unmarshalling.
   * @param node
   *          The node from which to construct the OAEPparams.
   * 
   * @throws MarshalException
   *           if the content of the given <code>node</code> is not
   *           complete.
   * @throws NullPointerException
   *           if argument <code>cryptoContext</code> is <code>null</code>.
   */
  public OAEPParamsImpl(DOMCryptoContext cryptoContext, Node node)
      throws MarshalException {
    
    // The superclass constructor has to run first, so the context check follows it.
    super(node);

    if (cryptoContext == null) {
      throw new NullPointerException(
          "Argument 'context' must not be null");
    }

    // params_ is only set by unmarshalElement or the byte array constructor, so a null afterwards
    // means the element gave no content.
    unmarshal(cryptoContext);

    if (params_ == null) {
      throw new MarshalException("The content of element '" + node
          + "' is not complete.");
    }

  }


  /**
   * Constructs a new OAEPParamsImpl with the given content.
   * 
   * @param oaepParams
   *          the content of the OAEPParams element.
   * 
   * @throws NullPointerException
   *           if argument <code>oaepParams</code> is <code>null</code>.
   */
  public OAEPParamsImpl(byte[] oaepParams) {

    if (oaepParams == null) {
      throw new NullPointerException(
          "The argument 'oaepParams' must not be null.");
    }

    // The array is stored as given, not copied, so later changes by the caller show up in these
    // parameters.
    params_ = oaepParams;

  }

  
  /**
   * Returns the local name of the OAEPparams element.
   * 
   * @return "OAEPparams"
   */
  public String getLocalName() {
    return "OAEPparams";
  }


  /**
   * Returns the namespace of the OAEPparams element.
   * 
   * @return "http://www.w3.org/2001/04/xmlenc#"
   */
  public String getNamespace() {
    // Together with getLocalName this names the element, placing OAEPparams in the XML Encryption
    // namespace.
    return "http://www.w3.org/2001/04/xmlenc#";
  }


  /**
   * @return the content of this OAEPparams element.
   *         <p>
   *         Note that the byte array is copied.
   *         </p>
   */
  public byte[] getParams() {
    try {
      // Returning a clone keeps callers from altering the stored parameters through the result.
      return (byte[])params_.clone();
    }
    catch (Throwable ex) {
      // Anything thrown while copying is passed on unchanged rather than wrapped.
      throw rethrow(ex);
    }
  }

  
  /**
   * Marshals the content of this OAEPParamsImpl to the given XML Node
   * represenetd by Node.
   * 
   * @param context
   *          the DOMCryptoContext used to marshal this OAEP params.
   * @param parent
   *          the XML element to which should be marshaled.
   * @param nextSibling
   *          the next sibling this content should be marshaled before.
   * 
   * @throws MarshalException
   *           is thrown if the marshaling of the attributes or of the
   *           content fails.
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent,
      Node nextSibling) throws MarshalException {
    
    Element elem = super.marshalElement(context, parent, nextSibling);
    addBytesToElement(elem, params_, context);

    return elem;

  }
  
  /**
   * Unmarshals the content for this OAEPParamsImpl.
   * 
   * @param context
   *          the DOMCryptoContext used to marshal this OAEP params.
   * @param elem
   *          the XML element this OAEPParamsImpl is parsed from.
   * 
   * @throws MarshalException
   *           is thrown if the unmarshaling of the attributes or of the
   *           content fails.
   */
  protected void unmarshalElement(DOMCryptoContext context, Element elem)
      throws MarshalException {

    super.unmarshalElement(context, elem);
    // Exceptions thrown while decoding the text content are not caught here and reach the caller
    // unchanged.
    params_ = getBytesFromElement(elem);

  }


  /*
   * Rethrows the given throwable without having to declare it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    // The cast to T is unchecked and erased, so the throwable is thrown as it is. The
    // RuntimeException return type only serves "throw rethrow(ex)".
    throw (T)ex;
  }

}
