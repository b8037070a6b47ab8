/*
 * Holds one XPath step of the XPath Filter 2.0 transform: a filter keyword, an expression and the
 * namespace prefixes it uses. It is built either from an XPathType, mapped here to keyword and
 * expression, or from a DOM node, where unmarshalAttributes checks the Filter attribute and
 * unmarshalElement takes the text as the expression. Marshalling writes Filter, one xmlns
 * declaration per map entry and the expression as text.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents an XPath element of the XPath Filter 2.0 transform.
 *
 */
public class XPath2ParameterImpl
  extends AlgorithmParameterImpl
{
  /**
   * The filter.
   */
  protected String filter_;

  /**
   * The expression.
   */
  protected String xpath_;

  protected Map namespaceMap_;
  protected XPathType xPathType_;

  /**
   * Creates the parameter from the given node.
   */
  public XPath2ParameterImpl(DOMCryptoContext context, Node node)
    throws MarshalException
  {
    super(node);
    if (context == null) {
        throw new NullPointerException("Argument 'context' must not be null");
    }

    // Set before unmarshal so the map is never null for marshalAttributes; no code in this class
    // adds entries when reading a node, so it stays empty on this path.
    this.namespaceMap_ = new HashMap();
    unmarshal(context);
    // A null filter_ or xpath_ after unmarshal is reported as incomplete content rather than left
    // for marshalling.
    if(filter_ == null || xpath_ == null){
    	throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates the parameter from the given XPath type.
   *
   * @param xPathType
   */
  public XPath2ParameterImpl(XPathType xPathType)
  {
    if (xPathType == null) {
      throw new NullPointerException("Argument 'xPathType' must not be null");
    }

    xPathType_ = xPathType;

    // Any filter other than INTERSECT or SUBTRACT is written as union, e.g. XPathType.Filter.UNION
    // gives the keyword union.
    if(xPathType.getFilter().equals(XPathType.Filter.INTERSECT)){
    	this.filter_ = "intersect";
    }else if(xPathType.getFilter().equals(XPathType.Filter.SUBTRACT)){
    	this.filter_ = "subtract";
    }else{
    	this.filter_ = "union";
    }

    this.xpath_ = xPathType.getExpression();
    // The map is held as returned by getNamespaceMap and later drives the xmlns declarations in
    // marshalAttributes.
    this.namespaceMap_ = xPathType.getNamespaceMap();
  }

  public String getLocalName(){
      return "XPath";
  }

  public String getNamespace(){
      return "http://www.w3.org/2002/06/xmldsig-filter2";
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException
  {
    super.marshalAttributes(context, element);

    Document doc = DOMUtils.getOwnerDocument(element);
    Attr filterAttribute = doc.createAttributeNS("", "Filter");
    filterAttribute.setValue(filter_);
    element.setAttributeNode(filterAttribute);

    // Each entry becomes one declaration named xmlns plus its key, in the namespace-declaration
    // namespace, e.g. key ds with value v gives xmlns:ds="v".
    if(!namespaceMap_.isEmpty()){
      Set entrySet = namespaceMap_.entrySet();
      Iterator iterator = entrySet.iterator();

      while(iterator.hasNext()){
        Map.Entry entry = (Map.Entry)iterator.next();
				Attr nsdclAttr = doc.createAttributeNS(DOMUtils.NamespaceSpecNS, "xmlns:" + (String)entry.getKey());
				nsdclAttr.setValue((String)entry.getValue());
				element.setAttributeNodeNS(nsdclAttr);
      }
    }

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

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext ctx) throws MarshalException {
    super.unmarshalAttributes(attrs, ctx);
    // Filter is looked up with no namespace; a missing attribute leaves filterValue null and fails
    // the check below, so filter_ only ever holds one of the three keywords.
    Attr filterAttr = (Attr)(attrs.getNamedItemNS(null, "Filter"));
    String filterValue = null;
    if(filterAttr != null){
  		filterValue = filterAttr.getValue();
  	}
    if(filterValue == null || !(filterValue.equals("intersect") || filterValue.equals("subtract") ||
        filterValue.equals("union"))){
    	throw new MarshalException("XPath 'Filter'-Attribute value must be one of: 'intersect', 'subtract', 'union'");
    }else{
    	filter_ = filterValue;
    }
  }

  protected void unmarshalElement(DOMCryptoContext context, Element elem) throws MarshalException {
    super.unmarshalElement(context, elem);
    // The text gathered from the element's children becomes the expression that marshalElement
    // writes back.
    this.xpath_ = DOMUtils.getAllTextFromChildren(elem);
  }
  
	public String getFilter(){
		return filter_;
	}

	public String getXpath(){
		return xpath_;
	}

}
