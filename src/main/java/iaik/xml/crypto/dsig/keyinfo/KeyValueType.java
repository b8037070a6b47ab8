/*
 * Base class for the key-specific elements inside KeyValue. It holds the PublicKey that subclasses
 * set either through the constructor or while unmarshalling.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.PublicKey;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

public abstract class KeyValueType extends XmldsigDOMStructure {
  
  /**
   * Leaves publicKey_ null until a subclass fills it in.
   */
  protected KeyValueType() {
  }
  
  protected KeyValueType(Node node) throws MarshalException {
    super(node);
  }
  
  protected KeyValueType(PublicKey publicKey) {
    
    if (publicKey == null) {
      throw new NullPointerException("Argument 'publicKey' must not be null");
    }
    
    this.publicKey_ = publicKey;
  }
  
  public PublicKey getPublicKey() {
    return publicKey_;
  }
  
  protected PublicKey publicKey_;
}
