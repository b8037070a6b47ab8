package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class supports Reference (a Namespace-qualified string element).
 * <p>
 * Usage:
 * <ol>
 * <li>Use {@link #getId()} to obtain the Id attibute.</li>
 * <li>Use {@link #getDigestMethod()} to get the DigestMethod.</li>
 * <li>Use {@link #getDigestValue()} to receive the DigestValue.</li>
 * <li>Use {@link #getCalculatedDigestValue()} if previously calculated.</li>
 * <li>Use {@link #getDereferencedData()}, to obtain the dereferenced data.
 * </li>
 * <li>For signing, use {@link #generateReference(DOMCryptoContext)} to generate
 * the reference.</li>
 * </ol>
 * 
 */

public class ReferenceImpl extends ReferenceType
    implements
    Reference,
    DOMURIReference {

  /**
   * The object representing the digest method.
   */
  protected DigestMethodImpl digestMethod_;

  /**
   * The object representing the digest value.
   */
  protected DigestValueImpl digestValue_;

  /**
   * The calculated digest value.
   */
  protected byte[] calculatedDigestValue_;

  /**
   * The validity flag.
   */
  protected boolean valid_ = true;

  /**
   * Namespace declarations distributed for a supplied NodeSetData result.
   */
  protected List distNS_ = null;

  /**
   * Creates a <code>Reference</code> from an <code>XMLStructure</code>.
   * 
   * @param context the signing context
   * @param node the existing reference node
   * @throws MarshalException if a DOM MarshalException occurs while unmarshaling
   *           the reference
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   *
   */
  public ReferenceImpl(DOMCryptoContext context, Node node)
      throws MarshalException {

    // The null check has to follow super(node), because Java requires the super call first;
    // unmarshal then fills digestMethod_ and digestValue_ through putChildStructure.
    super(node);
    if (context == null)
      throw new NullPointerException(
          "Argument 'context' must not be null");
    unmarshal(context);

    // A Reference without both DigestMethod and DigestValue children is rejected.
    if (digestMethod_ == null || digestValue_ == null)
      throw new MarshalException("The content of element '" + node
          + "' is not complete.");
  }

  /**
   * Create an empty reference. Build from known values.
   * @param uri the uri.
   * @param transforms the transforms.
   * @param type the type (see superclass).
   * @param id the id
   */
  protected ReferenceImpl(String uri, TransformsImpl transforms, String type,
      String id) {

    super(uri, transforms, type, id);
  }

  /**
   * Create an empty reference. Build from given params (for signing process).
   * 
   * @param uri
   *          the URI
   * @param digestMethod
   *          the digest method
   * @param transforms
   *          the list of transforms
   * @param type
   *          the reference type (or null)
   * @param id
   *          the reference id (without '#')
   * @throws NullPointerException
   *           thrown when the digestMethod-parameter is null
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
      List transforms, String type, String id) {

    super(uri, transforms, type, id);
    if (digestMethod == null)
      throw new NullPointerException(
          "Argument 'digestMethod' must not be null");
    digestMethod_ = digestMethod;
    // Starts with an empty digest value, so generateReference sees null and computes the digest.
    digestValue_ = new DigestValueImpl();
  }

  /**
   * Create a reference from given values (for validation).
   * 
   * @param uri the uri
   * @param digestMethod the digest method
   * @param transforms optional list of transforms
   * @param type the type (or null)
   * @param id the id (without '#')
   * @param digestValue the bytes of the digest value
   * @throws NullPointerException null parameter
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
      List transforms, String type, String id, byte[] digestValue) {

    super(uri, transforms, type, id);
    if (digestMethod == null)
      throw new NullPointerException(
          "Argument 'digestMethod' must not be null.");
    digestMethod_ = digestMethod;
    if (digestValue == null)
      throw new NullPointerException(
          "Argument 'digestValue' must not be null.");
    digestValue_ = new DigestValueImpl(digestValue);
    // Keeps its own copy of the caller's array. Because calculatedDigestValue_ is now non-null,
    // validateReference skips dereferencing and compares against this copy.
    calculatedDigestValue_ = new byte[digestValue.length];
    System.arraycopy(digestValue, 0, calculatedDigestValue_, 0,
        digestValue.length);
    valid_ = true;
  }

  /**
   * Create a reference from given values (for input and output data).
   * 
   * @param uri the uri of the data
   * @param dm the digest method instance
   * @param appliedTransforms the already applied transforms
   * @param result the result data
   * @param transforms the additional transforms
   * @param type the JCA-Type
   * @param id the Id
   * @throws NullPointerException thrown if one the references, which are 
   * mandatory are null.
   */
  public ReferenceImpl(String uri, DigestMethodImpl dm, 
      List appliedTransforms, Data result, List transforms, String type, String id) {

    super(uri, appliedTransforms, result, transforms, type, id);
    if (dm == null)
      throw new NullPointerException(
          "Argument 'digestMethod' must not be null.");
    digestMethod_ = dm;
    digestValue_ = new DigestValueImpl();
    // For a node-set result, the first node is consumed to find an owner element for distributing
    // namespace declarations. An empty set is rejected with NullPointerException.
    if (result_ instanceof NodeSetData) {
      Iterator it = ((NodeSetData) result_).iterator();
      if (!it.hasNext())
        throw new NullPointerException( 
            "The supplied result does not contain any Nodes");
      
      // keep this node, it is handed out again as first node
      final Node n = (Node) it.next();
      // find owner element
      Node n1 = n;
      // A non-element first node is replaced by its parent, which the cast below requires to be an
      // Element.
      if (n1.getNodeType() != Node.ELEMENT_NODE) {
        n1 = n1.getParentNode();
      }
      distNS_ = DOMUtils.distributeNSDeclarations((Element) n1);
      
      // Replays the consumed first node before the rest, so consumers still see every node in the
      // original order.
      result_ = new DOMNodeSetData(new Iterator() {
        Node previewNode_ = n;

        public boolean hasNext() {
          return previewNode_ != null || it.hasNext();
        }

        public Object next() {
          if (previewNode_ != null) {
            Object res = previewNode_;
            previewNode_ = null;
            return res;
          }
          return it.next();
          
        }

        // Removing the replayed first node only drops it from the replay; the underlying iterator
        // is not affected.
        public void remove() {
          if (previewNode_ != null) {
            previewNode_ = null;
          } else { 
            it.remove();
          }
        }
      });
    }
    
    // falls back to the calculated digest value if no value has been set
    digestValue_ = new DigestValueImpl() {
      // Replaces the empty value set above. When no value was set, the calculated digest is copied
      // in lazily, so after a computation getDigestValue returns those bytes.
      public byte[] getDigestValue() {
        if (ReferenceImpl.this.getCalculatedDigestValue() != null
            && value_ == null) {
          value_ = ReferenceImpl.this.getCalculatedDigestValue();
        }
        return super.getDigestValue();
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  public String getNamespace() {

    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * {@inheritDoc}
   */
  public DigestMethod getDigestMethod() {

    return digestMethod_;
  }

  /**
   * Returns the 'DigestValue' byte array as retrieved from XML node or set
   * during signing.
   * 
   * @return the digest value.
   */
  public byte[] getDigestValue() {

    return digestValue_ != null ? digestValue_.getDigestValue() : null;
  }

  /**
   * Returns the newly calculated digest value.
   * 
   * @return the calculated digest value.
   */
  public byte[] getCalculatedDigestValue() {

    return calculatedDigestValue_;
  }

  /**
   * Return a <code>InputStream</code> to the input data that has to be
   * digested.
   * 
   * @return the stream which delivers the digest input data
   */
  public InputStream getDigestInputStream() {

    return cachedDigestInput_ == null
        ? null
        : new ByteArrayInputStream(cachedDigestInput_.getCachedBytes());
  }

  /**
   * Returns the child structures of the reference (the DigestMethod and
   * DigestValue, including the sub structures of the super class).
   * 
   * @return all child structures.
   */
  protected List getChildStructures() {

    List childStructures = super.getChildStructures();
    if (digestMethod_ != null) childStructures.add(digestMethod_);
    if (digestValue_ != null) childStructures.add(digestValue_);
    return childStructures;
  }

  /**
   * Stores the specified unmarshaled child structure.
   * @param childStructure the child structure.
   * @throws MarshalException on errors.
   */
  protected void putChildStructure(DOMStructure childStructure)
      throws MarshalException {

    super.putChildStructure(childStructure);
    if (childStructure instanceof DigestMethod) {
      digestMethod_ = (DigestMethodImpl) childStructure;
    } else if (childStructure instanceof DigestValueImpl) {
      digestValue_ = (DigestValueImpl) childStructure;
    }
  }

  /**
   * Generates the outbound reference data.
   * 
   * @param context the crypto context.
   * @throws MarshalException on malformed data
   * @throws XMLSignatureException on errors
   */
  public void generateReference(DOMCryptoContext context)
      throws MarshalException, XMLSignatureException {

    // With the sign-over property set while signing, the stored value and the text marshalled from
    // it are cleared, forcing the digest to be recomputed.
    if (Boolean.TRUE.equals(context
        .getProperty("iaik.xml.crypto.dsig.sign-over"))
        && context instanceof DOMSignContext) {
      digestValue_.value_ = null;
      digestValue_.getNode().setTextContent(null);
    }
    // An already present digest value is kept; dereferencing and digesting happen only when it is
    // null.
    if (digestValue_.getDigestValue() == null) {
      // calculate it ...
      InputStream digestInput;
      try {
        digestInput = dereferenceAndCanonicalize(context);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLSignatureException(e);
      } catch (TransformException e) {
        throw new XMLSignatureException(e);
      } catch (URIReferenceException e) {
        throw new XMLSignatureException(e);
      }

      byte[] digestValue;
      try {
        digestValue = digestMethod_.calculateDigestValue(digestInput);
        digestValue_.appendValue(context, digestValue);
      } catch (IOException e) {
        throw new XMLSignatureException(e);
      }
    }
  }

  /**
   * Validate the reference. Initially the digest value will be calculated from
   * the xml structure.
   * 
   * @param validateContext the validating context.
   * @throws XMLSignatureException on errors
   * @return the validation status.
   */
  public boolean validate(XMLValidateContext validateContext)
      throws XMLSignatureException {

    if (validateContext == null)
      throw new NullPointerException(
          "Argument 'validateContext' must not be null");

    List dstNSDcl = null;
    // Namespace declarations are distributed onto the Reference element only when it will be
    // freshly dereferenced, that is, with no supplied result and no digest yet computed. They are
    // withdrawn after validation.
    if (result_ == null && calculatedDigestValue_ == null) {
      dstNSDcl = DOMUtils.distributeNSDeclarations((Element) getNode());
    }

    try {
      validateReference(validateContext);
    } catch (XMLSignatureException e) {
      // a failed dereference or digest withdraws this call's own distribution as well
      if (dstNSDcl != null) {
        DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), dstNSDcl);
      }
      throw e;
    }

    // The first branch undoes this call's own distribution; the second handles the constructor
    // that supplied a node set.
    if (dstNSDcl != null) {
      DOMUtils
          .withdrawDistributedNSDeclarations((Element) getNode(), dstNSDcl);
    } else if (distNS_ != null && !distNS_.isEmpty()) {
      DOMUtils
          .withdrawDistributedNSDeclarations((Element) getNode(), distNS_);
      OutputStreamWriter debug = Debug
          .getOutputStreamWriterFrom(validateContext);
      if (debug != null) {
        try {
          debug
              .write("\n Had to apply the tree model workaround for supplied NodeSetData.\n");
          debug.flush();
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. "
              + e.getMessage());
        }
      }
    }
    return valid_;
  }

  /**
   * Validate the digest. This is used from {@link #validate(XMLValidateContext)}
   * to compare the stored digest value with the calculated one.
   * 
   * @param validateContext the validating context.
   * @return the validation status.
   * @throws XMLSignatureException on errors
   */
  public boolean validateReference(XMLValidateContext validateContext)
      throws XMLSignatureException {

    // calculate the digest ...
    if (calculatedDigestValue_ == null) {
      // calculate it ...
      InputStream digestInput;

      try {
        digestInput = dereferenceAndCanonicalize(validateContext);
        calculatedDigestValue_ = digestMethod_
            .calculateDigestValue(digestInput);
      } catch (IOException e) {
        throw new XMLSignatureException(e);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLSignatureException(e);
      } catch (TransformException e) {
        throw new XMLSignatureException(e);
      } catch (URIReferenceException e) {
        throw new XMLSignatureException(e);
      }
    }
    // Byte-by-byte comparison; a null stored value never equals a computed digest.
    valid_ = Arrays.equals(digestValue_.getDigestValue(),
        calculatedDigestValue_);

    if (!valid_) {
      OutputStreamWriter debug = Debug
          .getOutputStreamWriterFrom(validateContext);
      if (debug != null) {
        try {
          debug.write("Digest values do not match\n");
          debug.write("DigestValue:\t "
              + DOMUtils.bytesToBase64String(getDigestValue(), null)
              + "\n");
          debug.write("CalculatedValue: "
              + DOMUtils.bytesToBase64String(getCalculatedDigestValue(),
                  null) + "\n\n");
          debug.flush();
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. "
              + e.getMessage());
        }
      }
    }
    return valid_;
  }
}
