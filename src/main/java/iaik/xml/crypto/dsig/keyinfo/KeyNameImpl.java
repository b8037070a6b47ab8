/*
 * Represents a KeyName element carrying a single string. Marshalling adds the name as text
 * content. Unmarshalling reads the text of the element's children back into name_. Both
 * constructors guarantee a non-null name.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyNameImpl extends XmldsigDOMStructure implements KeyName {
  
  public KeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    this.unmarshal(context);
    
    // If no name text was recovered during unmarshalling, the element counts as incomplete.
    if (name_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  
  /**
   * Unlike the node constructor, this one rejects a null name with NullPointerException.
   */
  public KeyNameImpl(String name) {
    
    if (name == null) {
      throw new NullPointerException("Argument 'name' must not be null.");
    }
    
    this.name_ = name;
  }
  
  public String getLocalName() {
    return "KeyName";
  }
  
  public String getName() {
    return name_;
  }
  
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node sibling) throws MarshalException {
    Element retVal = super.marshalElement(context, parent, sibling);

    DOMUtils.addTextToElement(retVal, name_);
    
    return retVal;
  }
  
  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    
    // The child text is taken as the name exactly as DOMUtils returns it.
    name_ = DOMUtils.getAllTextFromChildren(node);
  }

  protected String name_;
}
