package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the stylesheet parameter of the XSLT transform.
 *
 */
public class XSLTTransformParameterImpl extends AlgorithmParameterImpl
{

	/**
	 * A copy of the stylesheet node, held in its own DOM document.
	 */
	protected Node stylesheetCpy_;
  
  /**
   * The stylesheet node defined in a XSLT Transform.
   */
  protected Node stylesheet_;

	
	/**
	 * Create an XSLTTransformParameterImpl parameter object from the given DOM Node
	 * argument.
	 * 
	 * @param context the DOMCryptoContext for this operation.
	 * @param node the node representing the XSLT transform stylesheet element.
	 * @throws MarshalException if an unmarshalling error occurred.
	 */
	public XSLTTransformParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		unmarshal(context);
    if(stylesheet_ == null){
    	throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
	}

  /**
   * Create an XSLTTransformParameterImpl parameter object from the given DOM Node
   * argument.
   * 
   * @param node a XSLT transform stylesheet element.
   */
  public XSLTTransformParameterImpl(Node node) {
    if (node == null) {
      throw new NullPointerException("Argument 'node' must not be null");
    }
    this.stylesheet_ = node;

    defCopyStylesheet();
  }

	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	public String getLocalName() {
		return "stylesheet";
	}

	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
	 */
	public String getNamespace() {
		return "http://www.w3.org/1999/XSL/Transform";
	}

	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#marshalElement(DOMCryptoContext, Node, Node)
	 */
	public Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {

	Document doc = DOMUtils.getOwnerDocument(parent);

	Node node = null;
	// A stylesheet already owned by the target document is inserted directly, which moves it from
	// any current position; one from another document must be deep-imported first, since DOM
	// refuses nodes of a foreign document.
	if(doc == DOMUtils.getOwnerDocument(stylesheet_)){
		node = stylesheet_;
	}else{
		node = doc.importNode(stylesheet_, true);
	}
	// The stylesheet element itself becomes the child; no wrapper element is created.
	return (Element)parent.insertBefore(node, nextSibling);
	}

  /**
   * The stylesheet element is the caller's own, with its own namespace declarations: none is added.
   */
  protected void marshalAttributes(DOMCryptoContext context, Element parent) throws MarshalException {
  }

  // javadoc inherited
  public void unmarshal(DOMCryptoContext context) throws MarshalException {
    // Replaces the inherited unmarshal: the wrapped node itself is the stylesheet, with no
    // attribute or child parsing.
    stylesheet_ = getNode();
    defCopyStylesheet();
  }
  
  /**
   * Gives getStylesheet a deep copy in a fresh document, so changes to the returned tree do not
   * touch stylesheet_.
   */
  private void defCopyStylesheet() {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    DocumentBuilder db;
    try {
      db = dbf.newDocumentBuilder();
    }catch(ParserConfigurationException e){
      // Unchecked because the Node constructor declares no exceptions.
      throw new RuntimeException("Failed to initialize DocumentBuilder." + e);
    }

    Document stylesheetDoc = db.newDocument();

    // deep-copy
    stylesheetCpy_ = stylesheetDoc.importNode(stylesheet_, true);
    // The copy becomes the document element of its own document.
    stylesheetDoc.appendChild(stylesheetCpy_);

  }

  public Node getStylesheet()
  {
    return stylesheetCpy_;
  }

}
