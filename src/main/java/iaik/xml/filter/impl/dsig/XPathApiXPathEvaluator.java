/*
 * Compiles an XPath expression once in the constructor and evaluates it against context nodes,
 * either as a node set or as a boolean. Before compiling, unprefixed here() and id( calls are
 * rewritten to the extension namespace, the DOM XPathFactory system property may be set, and two
 * decorators are installed: a function resolver for the extension functions and a namespace
 * context. The function resolver holds the current context node as shared state, so each evaluate
 * method sets it first. Errors from the XPath API and this class's runtime exception are rethrown
 * as XPathException.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* XPathApiXPathEvaluator
 * Evaluates the given XPath expression in a supplied context using the XPath API. 
 *
 */
public class XPathApiXPathEvaluator extends XPathEvaluator
{
  /**
   * Compiled once by the constructor and reused by both evaluate methods, so repeated evaluations
   * do not reparse the expression.
   */
  private XPathExpression         compiledXPathExpr_;

  /**
   * Kept as a field so each evaluation can pass its context node to the resolver before the
   * expression runs.
   */
  private XPathFunctionResolverDecorator functionResolver_;

/* XPathFunctionResolverDecorator
 * Resolves the functions named "id" and "here" that belong to the
 * namespace "http://www.iaik.at/#iaik-xpath-ext". Functions of other
 * namespaces are delegated to the parent resolver.
 */
  private class XPathFunctionResolverDecorator implements XPathFunctionResolver
  {
    /**
     * Handles function names outside the extension namespace; if null, such names fall through to
     * the failing function below.
     */
    private XPathFunctionResolver parent_;
    /**
     * Written by setCurrentContextNode before every evaluation; an IdFunction reads it once, when
     * it is created.
     */
    private Node                  currentContextNode_;

    public XPathFunctionResolverDecorator (XPathFunctionResolver parent)
    {
      parent_ = parent;
    }

    /**
     * An extension-namespace name with the wrong local name or arity is never passed to the
     * parent; it ends at the failing function, as does any name when no parent is set.
     */
    public XPathFunction resolveFunction (QName qName, int arity)
    {
      String funcName = qName.getLocalPart (); 

      if ("http://www.iaik.at/#iaik-xpath-ext".equals (qName.getNamespaceURI ()))
      {
        if ("here".equals (funcName) && arity == 0)
        {
          return new HereFunction ();
        }
        else if ("id".equals (funcName) && arity == 1)
        {
          return new IdFunction (currentContextNode_);
        }
      }
      // delegate call to parent with qNames belonging to other namespaces.
      else if (parent_ != null)
      {
        return parent_.resolveFunction (qName, arity);
      }
      
      // Anything else resolves to a function that fails when evaluated.
      return new XPathFunction ()
      {
        // The failure happens only when the function is called, so resolving it does not throw.
        public Object evaluate (List list) throws XPathFunctionException
        {
          throw new XPathFunctionException ("Xalan's Extensions are insecure: {" + qName.getNamespaceURI () + "}" + qName.getLocalPart ());
        }
      };
    }
    
    /* The "here()" function implementation.
     * 
     */  
    private class HereFunction implements XPathFunction
    {
      public Object evaluate (List args) throws XPathFunctionException
      {
        // A null or empty argument list is accepted; any argument at all is rejected.
        if (args != null && args.size () != 0)
        {
          throw new XPathFunctionException (getClass () + " takes no arguments");
        }
        
        // Returns the inherited hereResult_ unchanged, so every here() call yields the same
        // object.
        return hereResult_;
      }
    }

    /* The "id()" function implementation
     * 
     */
    private class IdFunction implements XPathFunction
    {
      private Document doc_;

      IdFunction (Node currentContextNode)
      { 
        // A Document context node is used directly; any other node contributes its owner document.
        doc_ = currentContextNode.getNodeType () == Node.DOCUMENT_NODE ? (Document) currentContextNode : currentContextNode.getOwnerDocument ();
      }
      
      public Object evaluate (List list) throws XPathFunctionException
      {
        if (list.size () != 1)
        {
          throw new XPathFunctionException (getClass () + " takes only one argument");
        }

        Element  element = null;
        // The argument is turned into text with toString, so a numeric argument is looked up by
        // its string form.
        String   id      = list.get (0).toString ();

        if (doc_ != null)
        {
          element = doc_.getElementById (id);
        }
        // The document's own ID lookup wins; the crypto context is asked only when the document
        // finds nothing or there is no document.
        if (element == null && cryptoContext_ != null)
        {
          element = cryptoContext_.getElementById (id);
        }

        // When neither lookup succeeds, the null element is handed to Nodes.singletonNodeList as
        // is.
        return Nodes.singletonNodeList (element);
      }
    }

    private void setCurrentContextNode (Node currentContextNode)
    {
      currentContextNode_ = currentContextNode;
    }
  }

  /* NamespaceContextDecorator
   * Adds the additional namespace prefixes and the namespaces in scope of
   * the here node to the namespace context of the XPath engine.
   */
  private class NamespaceContextDecorator implements NamespaceContext
  {
    private NamespaceContext parent_;
    /**
     * nsMap_ maps prefix to namespace URI; revNsMap_ is built lazily from it and maps a URI to one
     * prefix or to a List of prefixes.
     */
    private Map              nsMap_, revNsMap_;
    
    public NamespaceContextDecorator (NamespaceContext parent, Map additionalNSPrefixes, Node ownerNode)
    {
      parent_ = parent;

      // With no additional prefixes nsMap_ stays null, so even the iaik-xpath-ext prefix is then
      // resolved only through the parent context or the here node.
      if (additionalNSPrefixes != null && additionalNSPrefixes.size () != 0)
      {
        nsMap_ = new HashMap () 
        {
          public Object put (Object key, Object value)
          {
            return super.put ((String) key, (String) value) ;
          }
        };

        nsMap_.putAll (additionalNSPrefixes);
        // Put after putAll, so this mapping replaces any caller mapping of the same prefix.
        nsMap_.put ("iaik-xpath-ext", "http://www.iaik.at/#iaik-xpath-ext");
      }
    }

    /**
     * Lookup order is the additional map, then the parent context, then the in-scope namespaces of
     * the here node; an unbound prefix yields the empty string, never null.
     */
    public String getNamespaceURI (String prefix)
    {
      String result = null;

      if (nsMap_ != null)
      {
        result = (String) nsMap_.get (prefix);
      }
      if (result == null && parent_ != null)
      {
        result = parent_.getNamespaceURI (prefix);
      }
      if (result == null && hereNode_ != null)
      {
        result = hereNode_.lookupNamespaceURI (prefix);
      }

      return result == null ? "" : result;
    }

    /**
     * On the first call revNsMap_ is built from nsMap_ and the recursive call answers from it.
     * Example: with a and b both mapped to URI U, the second put returns the first prefix, so U
     * ends up mapped to a two-element List holding both, in the map's iteration order.
     */
    private Object getAdditionalPrefixes (String nsURI)
    {
      if (revNsMap_ != null)
      {
        return revNsMap_.get (nsURI);
      }
      else if (nsMap_ != null)
      {
        revNsMap_ = new HashMap ();
        
        for (Iterator iter = nsMap_.entrySet ().iterator (); iter.hasNext ();)
        {
          Map.Entry e         = (Map.Entry) iter.next ();
          Object revKey       = e.getValue ();
          Object revVal       = e.getKey ();
          Object alreadyRevVals = revNsMap_.put (revKey, revVal);

          if (alreadyRevVals != null)
          {
            if (alreadyRevVals instanceof List)
            {
              ((List) alreadyRevVals).add (revNsMap_.put (revKey, alreadyRevVals));
            }
            else
            {
              List l = new ArrayList ();
              l.add (alreadyRevVals);
              l.add (revVal);
              revNsMap_.put (e.getValue (), l);
            }
          }
        }

        return getAdditionalPrefixes (nsURI);
      }

      return null;
    }

    /**
     * When several additional prefixes share the URI, the first in the list is returned; without
     * any, the parent context answers.
     */
    public String getPrefix (String nsURI)
    {
      Object addPs = getAdditionalPrefixes (nsURI);
      
      if (addPs == null)
      {
        return parent_.getPrefix (nsURI);
      }
      else if (addPs instanceof Collection)
      {
        return (String) ((Collection) addPs).iterator ().next ();
      }
      else
      {
        return (String) addPs;
      }
    }

    /**
     * Additional prefixes come first in the returned iterator, followed by those from the parent
     * context; the iterator does not support removal.
     */
    public Iterator getPrefixes (String nsURI)
    {
      Object   addPs = getAdditionalPrefixes (nsURI);
      Iterator pPs   = parent_.getPrefixes (nsURI);

      if (addPs == null)
      {
        return parent_.getPrefixes (nsURI);
      }
      else if (addPs instanceof Collection)
      {
        Collection addPsC = new ArrayList ((Collection) addPs);
        while (pPs.hasNext ())
        {
          addPsC.add (pPs.next ());
        }

        return Collections.unmodifiableCollection (addPsC).iterator ();
      }
      else if (addPs instanceof String)
      {
        List l = new ArrayList ();
        l.add (addPs);
        while (pPs.hasNext ())
        {
          l.add (pPs.next ());
        }

        return Collections.unmodifiableCollection (l).iterator ();
      }

      // Reached only if the reverse map holds a value that is neither a Collection nor a String.
      throw new XPathApiXPathEvaluatorRuntimeException (this.getClass ().getName () + ": Unexpected Error Occurred");
    }
  }
  
  /* Class signaling errors
   *
   */
  public static class XPathApiXPathEvaluatorRuntimeException extends java.lang.RuntimeException
  {
    private static final long serialVersionUID = 4324721112317751837L;

    public XPathApiXPathEvaluatorRuntimeException (String string)
    {
      super (string);
    }
  }

  /**
   * The superclass constructor runs first, so inherited fields such as additionalNSPrefixes_ are
   * available to the decorators built here.
   */
  public XPathApiXPathEvaluator (String xpathExpr,
                                 Node   ownerNode,
                                 Map    additionalNSPrefixes,
                                 DOMCryptoContext cryptoContext) throws XPathException
  {
    super (xpathExpr, ownerNode, additionalNSPrefixes, cryptoContext);

    // Prefix "here()" and "id()" functions with the iaik namespace
    // (if not already prefixed)
    xpathExpr = prefixExtFunc (xpathExpr, "here()");
    // The match on "id(" also covers id calls with arguments, while "here()" must appear with
    // empty parentheses.
    xpathExpr = prefixExtFunc (xpathExpr, "id(");

    // Set the XPathFactory implementation for the DOM object model
    // explicitly if no one is configured.
    String propertyKey = "javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom"; 

    // The property is set only when it has no value, so a factory configured elsewhere is kept.
    if (XSecProvider.getSysProperty (propertyKey) == null)
    {
      XSecProvider.setSysProperty (propertyKey, 
                                   XSecProvider.getPackageName ("org.apache.xpath") + ".jaxp.XPathFactoryImpl");
    }

    // 1) Create the XPathFactory.
    XPathFactory xPathFactory = XPathFactory.newInstance ();

    // 2) obtain a custom XPathFunctionResolver from the crypto context
    Object funres = cryptoContext.getProperty ("javax.xml.xpath.XPathFunctionResolver");

    // 3) Customize the result of newInstance() to support the decorators
    XPath xpath = xPathFactory.newXPath ();

    // Without a custom resolver in the crypto context, every function outside the extension
    // namespace resolves to one that throws this class's runtime exception.
    XPathFunctionResolver functionResolver =
        funres == null ? new XPathFunctionResolver ()
        {
          public XPathFunction resolveFunction (QName qname, int arity)
          {
            throw new XPathApiXPathEvaluatorRuntimeException ("Xalan's extensions are insecure");
          }
        }
        : ((XPathFunctionResolver) funres);

    // Decorate the XPathFunctionResolver to resolve the "id()" and
    // "here()" functions packed in the
    // "http://www.iaik.at/#iaik-xpath-ext" namespace.
    functionResolver_ = new XPathFunctionResolverDecorator (functionResolver);
    // The decorator sits in front of whichever resolver was chosen, so the extension functions
    // cannot be overridden by the custom resolver.
    xpath.setXPathFunctionResolver (functionResolver_);

    // Decorate the NamespaceContext object to look into the
    // additionalNSPrefixes_ map and the here node.
    xpath.setNamespaceContext (new NamespaceContextDecorator (xpath.getNamespaceContext (),
                                                              additionalNSPrefixes_,
                                                              ownerNode));
    // Use the above supplied xpath engine to compile the XPath expression
    try
    {
      // Compile the XPath expression
      compiledXPathExpr_ = xpath.compile (xpathExpr);
    }
    catch (XPathExpressionException ex)
    {
      // Compilation errors surface as XPathException, the same type the evaluate methods throw.
      throw new XPathException (ex);
    }
  }

  public Iterator evaluate (Node contextNode) throws XPathException
  {
    // Must precede evaluation so that an id() resolved during it uses this node's document.
    functionResolver_.setCurrentContextNode (contextNode);

    try
    {
      // The NODESET result is cast to NodeList and wrapped by Nodes.iterator.
      return Nodes.iterator ((NodeList) compiledXPathExpr_.evaluate (contextNode, XPathConstants.NODESET));
    }
    catch (XPathExpressionException ex)
    {
      throw new XPathException (ex);
    }
    catch (XPathApiXPathEvaluatorRuntimeException ex)
    {
      // The runtime exception from the failing resolver is converted too, so callers see only
      // XPathException.
      throw new XPathException (ex);
    }
  }

  public boolean evaluateBoolean (Node contextNode) throws XPathException
  {
    functionResolver_.setCurrentContextNode (contextNode);

    try
    {
      // The BOOLEAN result arrives as a Boolean object and is auto-unboxed on return.
      return (Boolean) compiledXPathExpr_.evaluate (contextNode, XPathConstants.BOOLEAN);
    }
    catch (XPathExpressionException ex)
    {
      throw new XPathException (ex);
    }
    catch (XPathApiXPathEvaluatorRuntimeException ex)
    {
      // Converted just as in evaluate, so both methods report failures as XPathException.
      throw new XPathException (ex);
    }
  }
}
