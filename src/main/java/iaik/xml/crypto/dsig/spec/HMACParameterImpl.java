package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the parameters for the Message Authentication Code (HMAC) signature algorithm.
 *
 */
public class HMACParameterImpl extends AlgorithmParameterImpl
{

  /**
   * The HMACOutputLength value.
   */
  protected Integer outputLength_;

  /**
   * Create a HMACParameterImpl object from the given org.w3c.dom.Node object.
   *
   * @param context the DOMCryptoContext for this operation.
   * @param node the Node.
   * @throws MarshalException if an unmarshalling error occurred.
   */
  public HMACParameterImpl(DOMCryptoContext context, Node node)
    throws MarshalException
  {
    super(node);

    if (context == null) {
        throw new NullPointerException("Argument 'context' must not be null");
    }


    unmarshal(context);
    // A parsed node must yield a length; otherwise getOutputLength would fail on the null value.
    if(outputLength_ == null){
    	throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Create a HMACParameterImpl object from the given output-length.
   *
   * @param outputLength the length of the HMAC-MAC in bits.
   */
  public HMACParameterImpl(int outputLength)
  {
    // No lower bound is checked here; the 80-bit minimum applies only when parsing.
    outputLength_ = new Integer(outputLength);
  }

  // inherit doc.
  public String getLocalName()
  {
    return "HMACOutputLength";
  }

  // inherit doc.
  public String getNamespace()
  {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * @return the HMAC output length.
   */
  public int getOutputLength()
  {
    return outputLength_.intValue();
  }

  // inherit doc.
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException
  {
    Element hmacE = super.marshalElement(context, parent, nextSibling);

    // The length is written as decimal text, e.g. 160 becomes "160".
    DOMUtils.addTextToElement(hmacE, outputLength_.toString());

    return hmacE;
  }

  // javadoc inherited
  protected void unmarshalElement(DOMCryptoContext context, Element elem)
    throws MarshalException
  {
    super.unmarshalElement(context, elem);

    // Integer parsing rejects fractions, signs other than minus, and whitespace in this text, and
    // reports them as a MarshalException.
    String value = DOMUtils.getAllTextFromChildren(elem);
    try
    {
      outputLength_ = new Integer(value);
    }
    catch (NumberFormatException ex)
    {
      throw new MarshalException("Failed to parse HMACOutputLength value '" + value + "'.", ex);
    }
    // XML Signature requires an HMACOutputLength of at least 80 bits
    if (outputLength_.intValue() < 80)
    {
      throw new MarshalException("HMACOutputLength value '" + value + "' must not be less than 80.");
    }
  }
}
