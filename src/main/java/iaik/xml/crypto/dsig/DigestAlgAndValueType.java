/*
 * Pairs a digest method with its digest value as child structures of a DOM structure, built either
 * from a node or from a method with an empty or given value. When reading a node,
 * putChildStructure fills the two fields; when marshaling, getChildStructures hands them back in
 * order. calculateAndAppendDigestValue hashes an input stream through the method and writes the
 * result into the value element, which must already be marshaled.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public abstract class DigestAlgAndValueType extends DOMStructure {

  protected DigestMethodImpl digestMethod_;

  protected DigestValueImpl digestValue_;

  protected DigestAlgAndValueType(Node node) throws MarshalException {
    super(node);
  }

  protected DigestAlgAndValueType(DigestMethodImpl digestMethod) {
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }

    digestMethod_ = digestMethod;
    // The value starts empty; its bytes are supplied later by calculateAndAppendDigestValue after
    // the element has been marshaled.
    digestValue_ = new DigestValueImpl();
  }

  protected DigestAlgAndValueType(DigestMethodImpl digestMethod, byte[] digestValue) {
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }

    digestMethod_ = digestMethod;

    if (digestValue == null) {
      throw new NullPointerException("Argument 'digestValue' must not be null");
    }

    // DigestValueImpl copies the array, so later changes to the caller's array do not alter the
    // stored value.
    digestValue_ = new DigestValueImpl(digestValue);
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    return (digestValue_ != null) ? digestValue_.getDigestValue() : null;
  }

  /**
   * The order of the additions sets the child element order: DigestMethod comes before
   * DigestValue.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();

    if (digestMethod_ != null) {
      childStructures.add(digestMethod_);
    }

    if (digestValue_ != null) {
      childStructures.add(digestValue_);
    }

    return childStructures;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);

    if (childStructure instanceof DigestMethod) {
      digestMethod_ = (DigestMethodImpl) childStructure;
      return;
    } else if (childStructure instanceof DigestValueImpl) {
      digestValue_ = (DigestValueImpl) childStructure;
      return;
    } else {
      // skip unknown child structure.
      return;
    }
  }

  /**
   * The context is not used; the result comes only from the digest method's own message digest
   * over the whole stream.
   */
  public byte[] calculateDigestValue(InputStream digestInput, XMLCryptoContext context) throws XMLSignatureException, IOException {
    return digestMethod_.calculateDigestValue(digestInput);
  }

  public void calculateAndAppendDigestValue(DOMCryptoContext context, InputStream digestInput) throws MarshalException,
      XMLSignatureException, IOException {
    // The step is skipped when a value already exists, whether given to the constructor or
    // unmarshaled, so appendValue never sees a second value; appendValue also throws if the
    // element is not marshaled yet.
    if (digestValue_.getDigestValue() == null) {
      byte[] digestValue = calculateDigestValue(digestInput, context);
      digestValue_.appendValue(context, digestValue);
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("  " + getLocalName() + ":\n");
    sb.append("    DigestMethod : " + getDigestMethod().getAlgorithm() + "\n");
    sb.append("    DigestValue : ");

    try {
      sb.append(DOMUtils.bytesToBase64String(getDigestValue(), new byte[] {}) + "\n");
    } catch (IOException e) {
      e.printStackTrace();
      sb.append(e);
    }

    return sb.toString();
  }
}
