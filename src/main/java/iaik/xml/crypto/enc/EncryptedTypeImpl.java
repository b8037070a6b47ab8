package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of interface <code>EncryptedType</code>.
 * <p>
 * An <code>EncryptedType</code> can be used or further specialized to support encrypting
 * data (<code>Type="http://www.w3.org/2001/04/xmlenc#Element"</code>), element content
 * (<code>Type="http://www.w3.org/2001/04/xmlenc#Content"</code>), or arbitrary data
 * (<code>Type="http://www.w3.org/2001/04/xmlenc#MediaType"</code>), which can represent
 * full XML documents or their fragments.
 * </p>
 * <p>
 * A key management system may use the information declared in <code>Type</code> to
 * inform decryption behaviour. The processor of arbitrary data is left to the concerned
 * application.
 * </p>
 * 
 */
public abstract class EncryptedTypeImpl extends XencDOMStructure implements EncryptedType {
  /**
   * The provider.
   */
  protected Provider provider_;

  /**
   * The (default) encryption algorithm.
   */
  protected EncryptionMethodImpl encryptionMethod_;

  /**
   * The to <code>EncryptedTypeImpl</code> belonging key information.
   */
  protected KeyInfo keyInfo_;

  /**
   * The encrypted data.
   */
  protected CipherDataImpl cipherData_;

  /**
   * Additional information items concerning the generation of
   * <code>EncryptedTypeImpl</code> (e.g., date/time stamp or the serial number of
   * cryptographic hardware used during encryption).
   */
  protected EncryptionProperties encryptionProperties_;

  /**
   * The optional Id of the the <code>iaik.xml.crypto.enc.EncryptedTypeImpl</code> which
   * is of type <code>XML ID</code>. <br>
   * The Id is unique within the scope of the containing XML document.
   */
  protected String id_;

  /**
   * The optional type of the the <code>iaik.xml.crypto.enc.EncryptedTypeImpl</code>
   * which is valid if it is one of
   * 
   * <pre>
   * &quot;http://www.w3.org/2001/04/xmlenc#Element&quot;
   * &quot;http://www.w3.org/2001/04/xmlenc#Content&quot;
   * &quot;http://www.w3.org/2001/04/xmlenc#MediaType&quot;
   * </pre>
   */
  protected String type_;

  /**
   * The optional mime type of the the <code>iaik.xml.crypto.enc.EncryptedTypeImpl</code>,
   * e.g. <i>"image/jpeg"</i>.
   */
  protected String mimeType_;

  /**
   * The optional encoding of the the <code>iaik.xml.crypto.enc.EncryptedTypeImpl</code>,
   * e.g. <i>"http://www.w3.org/2001/04/xmlenc#base64"</i>.
   */
  protected String encoding_;

  /**
   * The <code>javax.xml.crypto.KeySelectorResult</code>.
   */
  protected KeySelectorResult keySelectorResult_;

  /**
   * The to be encrypted <code>javax.xml.crypto.enc.ToBeEncrypted</code>.
   */
  protected ToBeEncrypted tbe_;

  /**
   * Creates an empty <code>EncryptedTypeImpl</code>.
   */
  protected EncryptedTypeImpl() {
  }

  /**
   * Creates an <code>EncryptedType</code> from the specified parameters.
   * <p>
   * In case argument <code>cipherRef</code>==<code>null</code>, a
   * {@link iaik.xml.crypto.enc.CipherValueImpl CipherValue} holds the encrypted data.
   * </p>
   * 
   * @param toBeEncrypted
   *          the to be encrypted {@link javax.xml.crypto.enc.ToBeEncrypted}
   * @param encMethod
   *          the optional {@link iaik.xml.crypto.enc.EncryptionMethodImpl}
   * @param keyInfo
   *          the optional key information
   *          {@link javax.xml.crypto.dsig.keyinfo.KeyInfo}
   * @param properties
   *          the optional additional information items concerning the generation of
   *          <code>EncryptedType</code> (e.g., date/time stamp or the serial number of
   *          cryptographic hardware used during encryption)
   * @param id
   *          the unique, optional Id of the <code>EncryptedType</code> which is of type
   *          <code>XML ID</code>
   * @param cipherRef
   *          the optional {@link iaik.xml.crypto.enc.CipherReferenceImpl}
   * @throws NullPointerException
   *           if the argument <code>toBeEncrypted</code> is <code>null</code>
   */
  protected EncryptedTypeImpl(ToBeEncrypted toBeEncrypted,
      EncryptionMethodImpl encMethod, KeyInfo keyInfo, EncryptionProperties properties,
      String id, CipherReferenceImpl cipherRef) {
    // Rejected up front because Type, MimeType and Encoding are read from toBeEncrypted below.
    if (toBeEncrypted == null) {
      throw new NullPointerException(
          "The argument 'toBeEncrypted' must not be null.");
    } else {
      tbe_ = toBeEncrypted;
    }

    encryptionMethod_ = encMethod;
    keyInfo_ = keyInfo;
    encryptionProperties_ = properties;
    id_ = id;

    // The cipher data is either a reference or an inline value. A new CipherValueImpl is used when
    // no reference is given, so cipherData_ is never null after this constructor.
    if (cipherRef != null) {
      cipherData_ = new CipherDataImpl(cipherRef);
    } else {
      cipherData_ = new CipherDataImpl(new CipherValueImpl());
    }

    // the type may only be carried by the ToBeEncrypted
    type_ = tbe_.getType();

    // even if in here there is no encryption performed,
    // MimeType and Encoding are set:
    // if they are non-null, EncryptedData carries them after
    // encryption.
    mimeType_ = tbe_.getMimeType();
    encoding_ = tbe_.getEncoding();
  }

  /**
   * Creates an <code>EncryptedTypeImpl</code> instance from the specified DOM element.
   * 
   * @param node
   *          the <code>EncryptType</code> DOM element
   * @throws MarshalException
   *           if an error occurs during unmarshalling the DOM element
   */
  protected EncryptedTypeImpl(Node node) throws MarshalException {
    // Fields stay at their defaults here. They are set only when unmarshalAttributes and
    // putChildStructure run for this node.
    super(node);
  }

  /**
   * Returns the reference to the encrypted data.
   * 
   * @return the reference to the encrypted data
   * @see javax.xml.crypto.enc.EncryptedType#getCipherData()
   */
  public CipherData getCipherData() {
    // Relies on cipherData_ being set. The parameter constructor always sets it; a node-built
    // instance sets it only if a CipherData child was read.
    return cipherData_.getCipherData();
  }

  /**
   * Returns an <code>InputStream</code> of the encrypted data.
   * 
   * @return an <code>InputStream</code> of the encrypted data
   * @throws IllegalStateException
   *           if no encrypted data is set
   * @see javax.xml.crypto.enc.EncryptedType#getCipherText()
   */
  public InputStream getCipherText() throws IllegalStateException {
    return cipherData_.getCipherText();
  }

  /**
   * Returns the (optional) encoding of the encrypted content, required if EncryptedType
   * is superseded (Element and Content content).
   * 
   * @return the (optional) encoding of the encrypted content
   * @see javax.xml.crypto.enc.EncryptedType#getEncoding()
   */
  public String getEncoding() {
    return encoding_;
  }

  /**
   * Returns the default <code>EncryptedTypeImpl</code> algorithm or <code>null</code>
   * if not defined.
   * 
   * @return the default <code>EncryptedTypeImpl</code> algorithm
   * @see javax.xml.crypto.enc.EncryptedType#getEncryptionMethod()
   */
  public EncryptionMethod getEncryptionMethod() {
    return encryptionMethod_;
  }

  /**
   * Returns the optional, additional information items concerning the generation of this
   * <code>EncryptedTypeImpl</code>.
   * 
   * @return the optional, additional information items concerning the generation of this
   *         <code>EncryptedTypeImpl</code> or <code>null</code> if not defined
   * @see javax.xml.crypto.enc.EncryptedType#getEncryptionProperties()
   */
  public EncryptionProperties getEncryptionProperties() {
    return encryptionProperties_;
  }

  /**
   * Returns the optional Id of this <code>EncryptedTypeImpl</code>. The Id is of type
   * <code>XML ID</code> and is unique within the XML document's scope.
   * 
   * @return the optional Id of this <code>EncryptedTypeImpl</code> or <code>null</code>
   *         if not defined
   * @see javax.xml.crypto.enc.EncryptedType#getId()
   */
  public String getId() {
    return id_;
  }

  /**
   * Returns the optional {@link javax.xml.crypto.dsig.keyinfo.KeyInfo} used by this
   * <code>EncryptedTypeImpl</code>.
   * 
   * @return the optional {@link javax.xml.crypto.dsig.keyinfo.KeyInfo} used by this
   *         <code>EncryptedTypeImpl</code> or <code>null</code> if not defined
   * @see javax.xml.crypto.enc.EncryptedType#getKeyInfo()
   */
  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  /**
   * Returns the (optional) mime type of the encrypted content.
   * 
   * @return the (optional) mime type of the encrypted content
   * @see javax.xml.crypto.enc.EncryptedType#getMimeType()
   */
  public String getMimeType() {
    return mimeType_;
  }

  /**
   * Returns the to be encrypted <code>ToBeEncrypted</code>.
   * 
   * @return the to be encrypted <code>ToBeEncrypted</code>
   * @see javax.xml.crypto.enc.EncryptedType#getToBeEncrypted()
   */
  public ToBeEncrypted getToBeEncrypted() {
    return tbe_;
  }

  /**
   * Returns the type of the encrypted content, required if EncryptedType is superseded
   * (Element and Content content).
   * 
   * @return the type of the encrypted content
   * @see javax.xml.crypto.enc.EncryptedType#getType()
   */
  public String getType() {
    return type_;
  }

  /**
   * Returns the child structures of this <code>EncryptedTypeImpl</code>.
   * 
   * @return the child structures of this <code>EncryptedTypeImpl</code>
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    // Children are added after the super class's entries in the schema order of EncryptedType:
    // EncryptionMethod, KeyInfo, CipherData, EncryptionProperties. Null members are skipped.
    List childStructures = super.getChildStructures();

    if (encryptionMethod_ != null) {
      childStructures.add(encryptionMethod_);
    }

    if (keyInfo_ != null) {
      childStructures.add(keyInfo_);
    }

    if (cipherData_ != null) {
      childStructures.add(cipherData_);
    }

    if (encryptionProperties_ != null) {
      childStructures.add(encryptionProperties_);
    }

    return childStructures;
  }

  /**
   * Marshals the attributes in the <code>EncryptedTypeImpl</code>.
   * 
   * @param context
   *          the marshalling context
   * @param parent
   *          the <code>Element</code> where the attributes are marshalled to
   * @throws MarshalException
   *           if an error occurs during marshalling
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element parent)
      throws MarshalException {
    super.marshalAttributes(context, parent);
    Attr attr;
    // Attributes are written with an empty namespace URI, so they stay unqualified, which is the
    // form the reading side looks up.
    Document doc = DOMUtils.getOwnerDocument(parent);

    if (type_ != null) {
      attr = doc.createAttributeNS("", "Type");
      attr.setValue(type_);
      parent.setAttributeNodeNS(attr);
    }
    if (mimeType_ != null) {
      attr = doc.createAttributeNS("", "MimeType");
      attr.setValue(mimeType_);
      parent.setAttributeNodeNS(attr);
    }

    if (encoding_ != null) {
      attr = doc.createAttributeNS("", "Encoding");
      attr.setValue(encoding_);
      parent.setAttributeNodeNS(attr);
    }
  }

  /**
   * Marshals the Id attribute in the <code>EncryptedTypeImpl</code>.
   * 
   * @param context
   *          the marshalling context
   * @param parent
   *          the element where the Id is marshalled to
   * @return the new created Id attribute
   * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Element)
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
    // An Attr is returned only when id_ is set. It is not attached to parent here.
    Attr attr = super.marshalIDAttribute(context, parent);
    if (id_ != null) {
      attr = parent.getOwnerDocument().createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    } else {
      return null;
    }
  }

  /**
   * Adds the specified child structure to this <code>EncryptedTypeImpl</code>.
   * 
   * @param child
   *          the child structure to add to this <code>EncryptedTypeImpl</code>
   * @throws MarshalException
   *           if the structure cannot be added
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    // The checks are independent, so a child matching several types sets each matching field. A
    // later child of the same kind replaces the earlier one.
    super.putChildStructure(child);

    if (child instanceof EncryptionMethodImpl) {
      encryptionMethod_ = (EncryptionMethodImpl) child;
    }

    if (child instanceof KeyInfo) {
      keyInfo_ = (KeyInfo) child;
    }

    if (child instanceof CipherDataImpl) {
      cipherData_ = (CipherDataImpl) child;
    }

    if (child instanceof EncryptionProperties) {
      encryptionProperties_ = (EncryptionProperties) child;
    }
  }

  /**
   * Reads in optional information items (attributes etc.) which are contained in the
   * specified <code>NamedNodeMap</code>.
   * 
   * @param nodeMap
   *          the <code>NamedNodeMap</code>
   * @param context
   *          the unmarshalling context
   * @throws MarshalException
   *           if an exception during unmarshalling occurs
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
   *      javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap nodeMap, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(nodeMap, context);

    // the Id attribute
    id_ = unmarshalIDAttribute(nodeMap, context, "Id");

    Attr attr;

    // Lookup with a null namespace matches only unqualified attributes. An absent attribute leaves
    // the field unchanged.
    attr = (Attr) nodeMap.getNamedItemNS(null, "Type");
    // ok, may be null
    if (attr != null) {
      type_ = attr.getValue();
    }

    attr = (Attr) nodeMap.getNamedItemNS(null, "MimeType");
    // ok, may be null
    if (attr != null) {
      mimeType_ = attr.getValue();
    }

    attr = (Attr) nodeMap.getNamedItemNS(null, "Encoding");
    // ok, may be null
    if (attr != null) {
      encoding_ = attr.getValue();
    }
  }

  /**
   * Decrypts the cipher data of this <code>EncryptedTypeImpl</code> with the key
   * selected by the key selector of the specified context.
   * 
   * @param context
   *          the decryption context
   * @return an <code>InputStream</code> of the decrypted data
   * @throws XMLEncryptionException
   *           if an exception during decryption occurs
   * @see javax.xml.crypto.enc.EncryptedType#decrypt(javax.xml.crypto.enc.XMLDecryptContext)
   */
  public InputStream decrypt(XMLDecryptContext context) throws XMLEncryptionException {
    // the key to decrypt - a clever key selector should
    // have checked that the key matches the encryptionMethod_ !!
    Key key = selectKey(context, false);
    // get a stream of the encrypted CipherData
    InputStream cipherIn = cipherData_.getCipherData(context);
    // decryption is performed with the method's instance -
    // so at the caller's side the same could be done.
    return encryptionMethod_.decrypt(key, cipherIn);
  }

  /**
   * Every lookup failure becomes an XMLEncryptionException: a missing selector, a selector
   * exception, a null result or a null key. keyInfo_ and encryptionMethod_ may be null and are
   * passed to the selector as they are.
   */
  protected Key selectKey(XMLCryptoContext context, boolean encrypt)
      throws XMLEncryptionException {
    KeySelector ks = context.getKeySelector();
    if (ks == null) {
      throw new XMLEncryptionException(
          "Failed to select key. No KeySelector provided in XMLCryptoContext.");
    }
    try {
      // The result is kept in keySelectorResult_ and is overwritten on every call.
      keySelectorResult_ = ks.select(keyInfo_,
          encrypt ? KeySelector.Purpose.ENCRYPT : KeySelector.Purpose.DECRYPT,
          encryptionMethod_, context);
    } catch (KeySelectorException e) {
      throw new XMLEncryptionException("Failed to select key. " + e.getMessage(), e);
    }
    if (keySelectorResult_ == null) {
      throw new XMLEncryptionException(
          "Failed to select key. KeySelector returned 'null'.");
    }
    Key key = keySelectorResult_.getKey();
    if (key == null) {
      throw new XMLEncryptionException(
          "Failed to select key. KeySelector returned no valid key.");
    }
    return key;
  }
}
