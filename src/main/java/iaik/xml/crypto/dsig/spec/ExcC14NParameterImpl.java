package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents the parameters for the Exclusive XML Canonicalization algorithm.
 *
 */
public class ExcC14NParameterImpl extends AlgorithmParameterImpl
{
  /**
   * List of Strings, where each String represents a namespace prefix (using a
   * zero-length String to represent the "default namespace").
   */
  protected List prefixList_;

  /**
   * Create an ExcC14NParameterImpl object from the given org.w3c.dom.Node object.
   *
   * @param context the DOMCryptoContext for this operation.
   * @param node the Node.
   * @throws javax.xml.crypto.MarshalException if an unmarshalling error occurred.
   */
  public ExcC14NParameterImpl(DOMCryptoContext context, Node node)
    throws MarshalException
  {
    super(node);

    if (context == null) {
        throw new NullPointerException("Argument 'context' must not be null");
    }


    // Starts empty so the list is never null; reading the PrefixList attribute replaces it.
    prefixList_ = new ArrayList();
    unmarshal(context);
  }

  /**
   * Create an ExcC14NParameterImpl object from the given prefixlist.
   *
   * @param prefixList list of String objects representing the namespaces.
   */
  public ExcC14NParameterImpl(List prefixList)
  {
    // Keeps the result of Utils.copyList with element type String, not the caller's list object.
    prefixList_ = Utils.copyList(
      prefixList, String.class,  "prefixList", true, true);
  }

  /**
   * @return the list of namespace prefixes.
   */
  public List getPrefixList()
  {
    return prefixList_;
  }

  /**
   * @return Returns the localName.
   */
  public String getLocalName() {
    return "InclusiveNamespaces";
  }

  /**
   * @return Returns the namespace.
   */
  public String getNamespace() {
    return "http://www.w3.org/2001/10/xml-exc-c14n#";
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(DOMCryptoContext, Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException
  {
    super.marshalAttributes(context, element);

    String prefixes = new String();
    Iterator i = prefixList_.iterator();
    // Joins prefixes with single spaces, e.g. ["ds", "xs"] gives "ds xs"; the zero-length
    // String is written as "#default".
    if (i.hasNext()){
      String str = (String)i.next();
      prefixes = (str.length() == 0) ? "#default" : str;
      while (i.hasNext())
      {
        str = (String)i.next();
        prefixes = prefixes + " " + ((str.length() == 0) ? "#default" : str);
      }
    }
    // An empty list writes no PrefixList attribute at all.
    if (prefixes.length() > 0) {
      Document doc = DOMUtils.getOwnerDocument(element);
      // PrefixList is an unqualified attribute, hence the empty namespace URI.
      Attr attributeNode = doc.createAttributeNS("", "PrefixList");
      attributeNode.setNodeValue(prefixes);
      element.setAttributeNodeNS(attributeNode);
    }
  }

  // javadoc inherited
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext ctx)
    throws MarshalException
  {
    super.unmarshalAttributes(attrs, ctx);

    Attr attribute = (Attr)(attrs.getNamedItemNS(null, "PrefixList"));
    // marshalAttributes writes no attribute for an empty list
    String value = (attribute != null) ? attribute.getValue() : "";
    // StringTokenizer splits on any whitespace, so runs of spaces, tabs or newlines yield no empty
    // prefixes.
    StringTokenizer st = new StringTokenizer(value);

    // Replaces any earlier list so prefixes come only from this attribute.
    prefixList_ = new ArrayList();
    while (st.hasMoreTokens())
    {
      prefixList_.add(st.nextToken());
    }
  }
}
