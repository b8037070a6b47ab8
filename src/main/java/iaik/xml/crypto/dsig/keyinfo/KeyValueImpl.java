/*
 * Represents a KeyValue element that wraps exactly one key-specific KeyValueType. Built from a
 * PublicKey, it tests DSA and RSA first. It then uses reflection to test the optional ESDH and EC
 * key classes, which may be missing from the class path. When unmarshalled, it keeps the
 * KeyValueType child that putChildStructure receives, and getPublicKey delegates to that child.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

  private static final String CLASS_ECDSA_PUBLIC_KEY = "iaik.security.ec.common.ECPublicKey";
  private static final String CLASS_ESDH_PUBLIC_KEY = "iaik.security.dh.ESDHPublicKey";

  /**
   * A KeyValue whose child is missing, or of an unsupported type, leaves keyValue_ null and is
   * rejected.
   */
  public KeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    this.unmarshal(context);

    if (keyValue_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete or key type is not supported.");
    }
  }
  
  public KeyValueImpl(PublicKey publicKey) throws KeyException {
    
    if (publicKey == null) {
      throw new NullPointerException("Argument 'publicKey' must not be null");
    }
  
    if (publicKey instanceof DSAPublicKey) {
      this.keyValue_ = new iaik.xml.crypto.dsig.keyinfo.DSAKeyValueImpl((DSAPublicKey) publicKey);
    } else if (publicKey instanceof RSAPublicKey) {
      this.keyValue_ = new iaik.xml.crypto.dsig.keyinfo.RSAKeyValueImpl((RSAPublicKey) publicKey);
    } else {
      // use reflection here because these are optional
      ClassLoader cl = KeyValueImpl.class.getClassLoader();
      
      try {
        Class esdhClass = cl.loadClass(CLASS_ESDH_PUBLIC_KEY);
        // isAssignableFrom also matches subclasses of the loaded key class.
        if(esdhClass.isAssignableFrom(publicKey.getClass())) {
          this.keyValue_ = new DHKeyValueImpl((DHPublicKey) publicKey);
          return;
        }
      } catch (ClassNotFoundException ex) {}
      
      try {
        // The interface tested depends on USE_ECCELERATE, matching the implementation that
        // ECDSAKeyValueTypeImpl picked.
        Class ecdsaClass = cl.loadClass(EccProviderAdapter.USE_ECCELERATE ? CLASS_ECDSA_PUBLIC_KEY : "iaik.security.ecc.interfaces.ECDSAPublicKey");
        if(ecdsaClass.isAssignableFrom(publicKey.getClass())) {
          this.keyValue_ = ECDSAKeyValueTypeImpl.newInstance(publicKey);
          return;
        }
      } catch (ClassNotFoundException ex) {}
      
      // This is reached when neither optional class could be loaded or matched the key.
      throw new KeyException("Key type '" + publicKey.getClass().getName() + "' is not supported.");
    }
  }

  public String getLocalName() {
    return "KeyValue";
  }

  /**
   * keyValue_ is non-null here, because both constructors either set it or throw.
   */
  public PublicKey getPublicKey() throws KeyException {
    return keyValue_.getPublicKey();
  }

  /**
   * Returns a new list that always holds exactly the one wrapped key value.
   */
  protected List getChildStructures() {
    List childStructures = new ArrayList();
    childStructures.add(keyValue_);
    return childStructures;
  }

  protected void putChildStructure(DOMStructure xmlStructure) throws MarshalException {
    super.putChildStructure(xmlStructure);

    // Children that are not key values reach only the superclass. If several key values appear,
    // the last one wins.
    if (xmlStructure instanceof KeyValueType) {
      this.keyValue_ = (KeyValueType) xmlStructure;
    }
  }

  protected KeyValueType keyValue_;
}
