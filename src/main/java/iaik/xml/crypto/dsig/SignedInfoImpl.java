/*
 * Models a SignedInfo element. It is built either by unmarshalling a DOM node or from a
 * canonicalization method, a signature method, a reference list and an optional Id. During
 * unmarshalling each child structure is routed through putChildStructure into the three fields.
 * Signing and validation both canonicalize this element's node with the canonicalization method,
 * keep the octets in a cached stream, and pass that stream to the signature method. References are
 * generated or validated separately, in list order.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the ds:SignedInfo element.
 */
public class SignedInfoImpl extends XmldsigDOMStructure implements SignedInfo {

  /**
   * Value of the Id attribute; when null, marshalIDAttribute writes no attribute.
   */
  protected String id_;

  protected CanonicalizationMethod canonicalizationMethod_;

  protected AbstractSignatureMethodImpl signatureMethod_;

  /**
   * validateReferences and generateReferences cast every entry to ReferenceImpl.
   */
  protected List references_;

  /**
   * Replaced on each canonicalize call; getCanonicalizedData serves its cached bytes.
   */
  protected CachedInputStream cachedCanonicalizedData_;

  public SignedInfoImpl (DOMCryptoContext context,
                         Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // The list must exist before unmarshal runs, because putChildStructure appends each Reference
    // child to it.
    references_ = new ArrayList();
    unmarshal(context);

    // Checked after unmarshalling, so an element lacking either method or having no Reference
    // child is rejected.
    if (canonicalizationMethod_ == null ||
        signatureMethod_        == null ||
        references_.isEmpty()) {
      throw new MarshalException("The content of element '"+node+"' is not " +
                                 "complete.");
    }
  }

  public SignedInfoImpl (CanonicalizationMethod canonicalizationMethod,
                         AbstractSignatureMethodImpl signatureMethod,
                         List references,
                         String id)
  {
    if (canonicalizationMethod == null) {
      throw new NullPointerException("Argument 'canonicalizationMethod' must " +
                                     "not be null.");
    }
    canonicalizationMethod_ = canonicalizationMethod;
    if (signatureMethod == null) {
      throw new NullPointerException("Argument 'signatureMethod' must not be " +
                                     "null.");
    }
    signatureMethod_ = signatureMethod;
    // copy references
    references_ = Utils.copyList(references,
      ReferenceImpl.class,
      "references", false, false);
    id_ = id;
  }

  public String getLocalName() {
    return "SignedInfo";
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }

  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  /**
   * Read-only view of the live list, not a snapshot.
   */
  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  public String getId() {
    return id_;
  }

  /**
   * Each call wraps the cached bytes in a fresh stream, so callers read independently; the result
   * is null until canonicalize has run.
   */
  public InputStream getCanonicalizedData() {
    return cachedCanonicalizedData_ == null
        ?null
        :new ByteArrayInputStream(cachedCanonicalizedData_.getCachedBytes());
  }

  /**
   * Children are appended after the superclass's entries in the order canonicalization method,
   * signature method, references, which is the child order XML Signature requires inside
   * SignedInfo.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();

    if (canonicalizationMethod_ != null) {
      childStructures.add(canonicalizationMethod_);
    }

    if (signatureMethod_ != null) {
      childStructures.add(signatureMethod_);
    }

    if (!references_.isEmpty()) {
      childStructures.addAll(references_);
    }

    return childStructures;
  }

  /**
   * The superclass handles the child first. A later CanonicalizationMethodImpl or signature method
   * replaces an earlier one, each Reference is appended, and any other type is ignored here.
   */
  protected void putChildStructure(DOMStructure childStructure)
      throws MarshalException
  {
    super.putChildStructure(childStructure);

    if (childStructure instanceof CanonicalizationMethodImpl) {
      canonicalizationMethod_ = (CanonicalizationMethodImpl) childStructure;
      return;
    }

    if (childStructure instanceof AbstractSignatureMethodImpl) {
      signatureMethod_ = (AbstractSignatureMethodImpl) childStructure;
      return;
    }

    if (childStructure instanceof Reference) {
      references_.add(childStructure);
      return;
    }

  }

  /**
   * The superclass result is discarded: with an Id a new unqualified Id attribute holding id_ is
   * returned, otherwise null.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context,
                                    Element parent)
  {
    Attr idAttribute = super.marshalIDAttribute(context, parent);

    if (id_ != null) {
      idAttribute = parent.getOwnerDocument().createAttributeNS("", "Id");
      idAttribute.setValue(id_);
      return idAttribute;
    }

    return null;
  }


  protected void unmarshalAttributes(NamedNodeMap attributes,
                                     DOMCryptoContext context)
      throws MarshalException
  {
    super.unmarshalAttributes(attributes, context);

    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }


  /**
   * Uses &= instead of returning early, so every reference is validated even after a failure;
   * results true, false, true give false, with all three run.
   */
  public boolean validateReferences(XMLValidateContext validateContext)
      throws XMLSignatureException
  {
    boolean valid = true;
    for(Iterator refs = references_.iterator(); refs.hasNext();) {
      ReferenceImpl ref = (ReferenceImpl) refs.next();
      valid &= ref.validateReference(validateContext);
    }
    return valid;
  }

  /**
   * References are generated in list order; an exception from one stops the loop and leaves later
   * references untouched.
   */
  public void generateReferences(DOMCryptoContext context)
      throws XMLSignatureException, MarshalException
  {
    for(Iterator refs = references_.iterator(); refs.hasNext();) {
      ReferenceImpl ref = (ReferenceImpl) refs.next();
      ref.generateReference(context);
    }
  }


  protected InputStream canonicalize(XMLCryptoContext context)
      throws XMLSignatureException
  {
    // The input is this structure's own DOM node, so the element must already be marshalled or
    // unmarshalled.
    Data signedInfoElement = new DOMNodeSetData(new Traverser(getNode(),true,true));

    Data canon;
    try {
      canon = canonicalizationMethod_.transform(signedInfoElement, context);
    } catch (TransformException e) {
      throw new XMLSignatureException("Canonicalizing SignedInfo failed.", e);
    }

    // The canonicalization result is cast to OctetStreamData, and its stream is cached so the same
    // bytes can be returned later by getCanonicalizedData.
    cachedCanonicalizedData_ = new CachedInputStream(((OctetStreamData) canon).getOctetStream());
    return cachedCanonicalizedData_;
  }

  public byte[] calculateSignatureValue(XMLCryptoContext context, Key key)
      throws XMLSignatureException
  {
    // Canonicalization runs again on every call and replaces the cached bytes; an IOException
    // while the signature method reads the stream is wrapped as XMLSignatureException.
    InputStream canon = canonicalize(context);
    try {
      return signatureMethod_.calculateSignatureValue(context, key, canon);
    } catch (IOException e) {
      throw new XMLSignatureException(e);
    }
  }

  public boolean validateSignatureValue(XMLCryptoContext context,
                                        byte[] signatureValue,
                                        Key key)
      throws XMLSignatureException
  {
    // Same canonicalization path as signing, but the signature method checks the given value
    // against the canonical stream.
    InputStream canon = canonicalize(context);
    try {

      return signatureMethod_.validateSignatureValue(
          context, key, signatureValue, canon);
    } catch (IOException e) {
      throw new XMLSignatureException(e);
    }
  }
}
