/*
 * Holds the expression of the XPath filtering transform together with a map from namespace prefix
 * to URI. It is created from a DOM node, where unmarshalAttributes gathers the xmlns declarations
 * into the map and unmarshalElement takes the element's text as the expression, or from an
 * expression and map supplied directly. Marshalling writes those declarations back as attributes
 * and the expression as the element's text.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents the XPath element of the XPath filtering transform.
 *
 */
public class XPathParameterImpl
  extends AlgorithmParameterImpl
{
  /**
   * The expression.
   */
  protected String xpath_;

  protected Map namespaceMap_;

  /**
   * Creates the parameter from the given node.
   */
  public XPathParameterImpl(DOMCryptoContext context, Node node)
    throws MarshalException
  {
    super(node);
    if (context == null) {
        throw new NullPointerException("Argument 'context' must not be null");
    }

    // Must exist before unmarshal because unmarshalAttributes puts the declarations it finds into
    // this map.
    this.namespaceMap_ = new HashMap();
    unmarshal(context);
    // A null expression after unmarshal is reported as incomplete content.
    if(xpath_ == null){
    	throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates the parameter from the given expression and namespace map.
   *
   * @param xpath
   * @param namespaceMap
   */
  public XPathParameterImpl(String xpath, Map namespaceMap)
  {
    if (xpath == null) {
      throw new NullPointerException("Argument 'xpath' must not be null.");
    }

    this.xpath_ = xpath;
    // A given map is stored as is, not copied, so later changes to it show up when marshalling;
    // null is replaced by an empty map so marshalAttributes can call isEmpty.
    if(namespaceMap != null){
    this.namespaceMap_ = namespaceMap;
    }
	else
    this.namespaceMap_ = new HashMap();
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName(){
      return "XPath";
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
   */
  public String getNamespace(){
      return "http://www.w3.org/2000/09/xmldsig#";
  }

	public String getXpath(){
    return xpath_;
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException
  {
    Element xpathE = super.marshalElement(context, parent, nextSibling);

    if(xpath_ != null){
    	DOMUtils.addTextToElement(xpathE, xpath_);
    }

    return xpathE;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException
  {
    super.marshalAttributes(context, element);

    if(!namespaceMap_.isEmpty()){
      Document doc = DOMUtils.getOwnerDocument(element);

      Set entrySet = namespaceMap_.entrySet();
      Iterator iterator = entrySet.iterator();

      while(iterator.hasNext()){
        Map.Entry entry = (Map.Entry)iterator.next();
        // One declaration per entry, e.g. prefix ds mapped to v gives xmlns:ds="v".
        Attr nsdclAttr = doc.createAttributeNS(DOMUtils.NamespaceSpecNS, "xmlns:" + (String)entry.getKey());
        nsdclAttr.setValue((String)entry.getValue());
        element.setAttributeNodeNS(nsdclAttr);
      }
    }

  }

  protected void unmarshalElement(DOMCryptoContext context, Element elem) throws MarshalException {
    super.unmarshalElement(context, elem);
    this.xpath_ = DOMUtils.getAllTextFromChildren(elem);
  }

  // javadoc inherited
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext ctx)
    throws MarshalException
  {
    super.unmarshalAttributes(attrs, ctx);

    for (int i=0; i<attrs.getLength(); i++) {
      Attr attr = (Attr)attrs.item(i);

      // Only prefixed declarations are taken; a default xmlns declaration has no colon and is
      // skipped. The local name is the prefix, so xmlns:ds="v" stores ds mapped to v.
      if (DOMUtils.NamespaceSpecNS.equals(attr.getNamespaceURI())
        && attr.getName().startsWith("xmlns:"))
      {
        namespaceMap_.put(attr.getLocalName(), attr.getValue());
      }
    }
  }

}
