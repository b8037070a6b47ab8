/*
 * Concrete Transforms element in the XML Signature namespace; its node constructor unmarshals a
 * DOM element and rejects one with no Transform child.
 */
package iaik.xml.crypto.dsig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class TransformsImpl extends TransformsType {

  public TransformsImpl(DOMCryptoContext context, Node node)
      throws MarshalException
  {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Must exist before unmarshal, because putChildStructure appends to it.
    transforms_ = new ArrayList();

    // unmarshal
    unmarshal(context);

    if (transforms_.isEmpty()) {
      throw new MarshalException("The content of element '" +
                                 node +
                                 "' is not complete.");

    }
  }

  public TransformsImpl(List transforms) {
    super(transforms);
  }

  /**
   * Applied transforms come before the others in getTransforms and when marshalled.
   */
  public TransformsImpl(List appliedTransforms, List transforms) {
    super(appliedTransforms, transforms);
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

}
