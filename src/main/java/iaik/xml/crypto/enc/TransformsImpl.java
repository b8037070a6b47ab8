/*
 * Represents the Transforms element in the XML Encryption namespace. It reuses TransformsType and
 * changes only the namespace, and when parsing it requires at least one transform.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dsig.TransformsType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class represents the <code>Transforms</code> element in the XML
 * Encryption namespace.
 */
public class TransformsImpl extends TransformsType {

  public TransformsImpl(final DOMCryptoContext context, final Node eltTransforms)
      throws MarshalException {
    super(eltTransforms);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // The inherited list must exist before unmarshal fills it.
    transforms_ = new ArrayList();
    unmarshal(context);
    // A Transforms element without any transform is rejected.
    if (transforms_.isEmpty()) {
      throw new MarshalException("The content of element '" + eltTransforms
          + "' is not complete.");
    }
  }

  public TransformsImpl(final List transforms) {
    super(transforms);
  }

  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }
}
