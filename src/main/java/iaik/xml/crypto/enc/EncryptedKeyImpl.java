/*
 * Represents an XML EncryptedKey: reads or builds one, encrypts a key into its cipher data, and
 * recovers a key from that data. It adds an optional ReferenceList, CarriedKeyName and Recipient
 * attribute to the inherited EncryptedType handling, plugged in by overriding the child-structure
 * and attribute hooks. Both encrypt and decryptKey choose key wrapping when the algorithm URI
 * contains "kw-" or "rsa-", and plain stream encryption of the key bytes otherwise.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncryptedKeyImpl extends EncryptedTypeImpl implements EncryptedKey {

  /**
   * Reads an existing element and requires cipher data to be present.
   */
  public EncryptedKeyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (cipherData_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * A null or empty reference list, or a null carried key name, produces no matching child
   * element.
   */
  public EncryptedKeyImpl(ToBeEncryptedKey key, EncryptionMethodImpl encMethod, KeyInfoImpl keyInfo, EncryptionProperties properties, List references, String id, String carriedKeyName, String recipient, CipherReferenceImpl cipherRef) {
    super(key, encMethod, keyInfo, properties, id, cipherRef);
    if (references != null && !references.isEmpty()) {
      referenceList_ = new ReferenceListImpl(references);
    }
    if (carriedKeyName != null) {
      carriedKeyName_ = new CarriedKeyNameImpl(carriedKeyName);
    }
    recipient_ = recipient;
  }

  public String getLocalName() {
    return "EncryptedKey";
  }

  /**
   * Returns an empty list rather than null when no ReferenceList is present.
   */
  public List getReferenceList() {
    return referenceList_ != null ? referenceList_.getReferences() : Collections.EMPTY_LIST;
  }

  public String getCarriedKeyName() {
    return carriedKeyName_ != null ? carriedKeyName_.getName() : null;
  }

  public String getRecipient() {
    return recipient_;
  }

  /**
   * The extra children are appended after the base class's list, with ReferenceList before
   * CarriedKeyName.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    if (referenceList_ != null) {
      childStructures.add(referenceList_);
    }
    if (carriedKeyName_ != null) {
      childStructures.add(carriedKeyName_);
    }
    return childStructures;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element parent) throws MarshalException {
    super.marshalAttributes(context, parent);
    Document doc = DOMUtils.getOwnerDocument(parent);
    if (recipient_ != null) {
      // The attribute is created with an empty namespace URI. Reading it back looks it up with a
      // null namespace.
      Attr recipientAttribute = doc.createAttributeNS("", "Recipient");
      recipientAttribute.setValue(recipient_);
      parent.setAttributeNodeNS(recipientAttribute);
    }
  }

  /**
   * The base class handles each child first. Here only the two extra kinds are kept, and any other
   * child is left to the base.
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof ReferenceListImpl) {
      referenceList_ = (ReferenceListImpl)childStructure;
      return;
    }
    if ((childStructure instanceof CarriedKeyNameImpl)) {
      carriedKeyName_ = (CarriedKeyNameImpl)childStructure;
      return;
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr recipientAttribute = (Attr)attributes.getNamedItemNS(null, "Recipient");
    if (recipientAttribute != null) {
      recipient_ = recipientAttribute.getValue();
    }
  }

  /**
   * The requested algorithm is stored in keyAlgorithm_ and names the recovered key. For wrap URIs,
   * such as one ending in "kw-aes128" or "rsa-1_5", the raw ciphertext is read fully and unwrapped
   * as a secret key. Otherwise the decrypted bytes become raw key material, so 16 bytes with "AES"
   * give a 128-bit SecretKeySpec.
   */
  public Key decryptKey(XMLDecryptContext context, AlgorithmMethod alg) throws XMLEncryptionException {
    keyAlgorithm_ = alg.getAlgorithm();
    Key key = selectKey(context, false);
    InputStream cipherStream = cipherData_.getCipherData(context);
    Key returnKey = null;
    if (encryptionMethod_.getAlgorithm().indexOf("kw-") != -1 || 
        encryptionMethod_.getAlgorithm().indexOf("rsa-") != -1) {      
        // key wrapping
        ByteArrayOutputStream cipherBytes = new ByteArrayOutputStream();
        try {
            byte [] buf= new byte[256];
            int count= 0;
            while((count=cipherStream.read(buf))!= -1) {
              cipherBytes.write(buf, 0, count);
        }
        cipherBytes.flush();
        } catch (IOException e) {
          throw new XMLEncryptionException("Failed to decrypt. " + e.getMessage(), e);
        }
        returnKey = encryptionMethod_.unwrapKey(key, cipherBytes.toByteArray(), keyAlgorithm_, Cipher.SECRET_KEY);       
    } else { 
    	// key encryption
    	InputStream decryptedStream = encryptionMethod_.decrypt(key, cipherStream);
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	try {
    		byte [] buf= new byte[1024];
    		int count= 0;
    		while((count=decryptedStream.read(buf))!= -1) {
    			bos.write(buf, 0, count);
    		}
    		bos.flush();
    	} catch (IOException e) {
    		throw new XMLEncryptionException("Failed to decrypt. " + e.getMessage(), e);
    	}
    	returnKey = new SecretKeySpec(bos.toByteArray(), keyAlgorithm_);
    }
    return returnKey;
  }

  /**
   * Only a ToBeEncryptedKey is accepted. Wrap algorithms use wrapKey, while others encrypt the
   * key's encoded bytes. Without a context parent, only the cipher data is updated and nothing is
   * marshaled.
   */
  public void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException {
    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }
    DOMEncryptContext encContext = (DOMEncryptContext)context;
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedKey.");
    }
    if (!(tbe_ instanceof ToBeEncryptedKey)) {
      throw new XMLEncryptionException("Failed to encrypt. ToBeEncrypted type '" + tbe_ + "' is not supported by EncryptedKey.");
    }
    Key key = selectKey(context, true);
    Key tbeKey = ((ToBeEncryptedKey)tbe_).getKey();
    byte[] cipherBytes = null;
    if (encryptionMethod_.getAlgorithm().indexOf("kw-") != -1 || 
        encryptionMethod_.getAlgorithm().indexOf("rsa-") != -1) {      
        // key wrapping        
        cipherBytes = encryptionMethod_.wrapKey(key, tbeKey);        
    } else {
      // key encryption
      InputStream keyStream = new ByteArrayInputStream(tbeKey.getEncoded());
      InputStream cipherStream = encryptionMethod_.encrypt(key, keyStream);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        byte [] buf= new byte[256];
        int count= 0;
        while((count=cipherStream.read(buf))!= -1) {
          bos.write(buf, 0, count);
        }
        bos.flush();
      } catch (IOException e) {
        throw new XMLEncryptionException("Failed to encrypt. " + e.getMessage(), e);
      }
      cipherBytes = bos.toByteArray();
    }
    cipherData_.setCipherText(cipherBytes);
    Node parent = encContext.getParent();
    if (parent != null) {
      marshal(encContext, encContext.getParent(), encContext.getNextSibling());
    }
  }

  protected ReferenceListImpl referenceList_;
  protected CarriedKeyNameImpl carriedKeyName_;
  protected String recipient_;
  /**
   * Set only by decryptKey, from the algorithm passed to it.
   */
  protected String keyAlgorithm_;
}
