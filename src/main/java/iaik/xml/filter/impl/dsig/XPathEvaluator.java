package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Nodes;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for XPath evaluators. Implementations are created reflectively, so each one needs a public
 * constructor taking (String, Node, Map, DOMCryptoContext) in exactly that order.
 */
public abstract class XPathEvaluator {

    protected static long timesum = 0;

    /**
     * This constructor is used to instantiate the default XPathEvaluator implementation.
     */
    private final static Constructor constructorXPathEvaluator_;

    protected final static String XPATH_EXT_FUNC_NS_PREFIX = "iaik-xpath-ext";
    
    protected final static String XPATH_EXT_FUNC_NS_URI = "http://www.iaik.at/#iaik-xpath-ext";

    /**
     * Additional namespace prefixes in the context of this XPathEvaluater.
     */
    protected HashMap additionalNSPrefixes_;

    /**
     * The node the xpath expression belongs to.
     */
    protected Node hereNode_;

    /**
     * Crypto context which may be used in XPaths.
     */
    protected DOMCryptoContext cryptoContext_;

    /**
     * The here node as node list, returned by here().
     */
    protected NodeList hereResult_;

    static {
        // XPathEvaluatorOld is tried first. Any Throwable while loading it means the
        // javax.xml.xpath route below is tried instead.
        Class evaluatorClass = null;
        try {
            evaluatorClass = XSecProvider.classForName("iaik.xml.filter.impl.dsig.XPathEvaluatorOld");
        } catch (Throwable t) {}

        // All listed API classes must load before XPathApiXPathEvaluator is chosen. One missing
        // class leaves evaluatorClass null.
        if (evaluatorClass == null) {
            try {
                assureClass("javax.xml.XMLConstants");
                assureClass("javax.xml.namespace.NamespaceContext");
                assureClass("javax.xml.namespace.QName");
    
                assureClass("javax.xml.xpath.XPath");
                assureClass("javax.xml.xpath.XPathConstants");
                assureClass("javax.xml.xpath.XPathExpression");
                assureClass("javax.xml.xpath.XPathExpressionException");
                assureClass("javax.xml.xpath.XPathFactory");
                assureClass("javax.xml.xpath.XPathFunction");
                assureClass("javax.xml.xpath.XPathFunctionException");
                assureClass("javax.xml.xpath.XPathFunctionResolver");
    
                evaluatorClass = assureClass("iaik.xml.filter.impl.dsig.XPathApiXPathEvaluator");
    
            } catch (ClassNotFoundException ex) {
                evaluatorClass = null;
            }
        }

        // Resolved once per class load. Every newXPathEvaluator call without a context override
        // uses this constructor.
        constructorXPathEvaluator_ = getConstructor(evaluatorClass);

    }

    /**
     * @param class_
     *            the XPathEvaluator implementation class
     */
    private static Constructor getConstructor(Class class_) {
        try {
            return class_.getConstructor(new Class[] {String.class, Node.class,
                    Map.class,
                    DOMCryptoContext.class });
        } catch (SecurityException e) {
            throw new ConstructorLookupSecurityException(e);
        } catch (NoSuchMethodException e) {
            throw new ConstructorLookupNoSuchMethodException(e);
        }
    }

    /**
     * A null return from classForName is treated like a missing class, so the static initializer
     * has one failure path.
     */
    private static Class assureClass(String s) throws ClassNotFoundException {
        Class class_ = XSecProvider.classForName(s);
        if (class_ == null)
            throw new ClassNotFoundException("Class not Found:  " + s);
        return class_;
    }

    /**
     * Create a new XPathEvaluator with the specified attributes.
     * 
     * @param singleXPath
     *            The single xpath expression.
     * @param here
     *            The Node this xpath expression belongs to.
     * @param xmlNSdeclarations
     *            A Map of the namespace declarations valid for this XPath expression.
     * @param context
     *            If available a crypto context. This is needed to evaluate id() more precisly.
     * @throws XPathException
     *             If one of the xpaths is not valid or no evaluator can be instantiated.
     */
    public static XPathEvaluator newXPathEvaluator(String singleXPath, Node here, Map xmlNSdeclarations, DOMCryptoContext context) throws IllegalArgumentException, XPathException {
        try {
            // The context property, if set, must hold a Class. It is read on every call, so it
            // takes precedence over the static default.
            Class class_ = context != null ? (Class) context.getProperty("iaik.xml.filter.impl.dsig.XPathEvaluator") : null;
            if (class_ != null) {
                return (XPathEvaluator) getConstructor(class_).newInstance(new Object[] { singleXPath, here, xmlNSdeclarations, context });
            }
            return (XPathEvaluator) constructorXPathEvaluator_.newInstance(new Object[] { singleXPath, here, xmlNSdeclarations, context });
        } catch (InstantiationException e) {
            throw new XPathException("Error instantiating XPathEvaluator", e);
        } catch (IllegalAccessException e) {
            throw new XPathException("Error instantiating XPathEvaluator", e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new XPathException("Error instantiating XPathEvaluator", e);
        } catch (java.lang.NullPointerException e) {
            throw new XPathException("XPathEvaluator cannot be used, maybe xerces and xalan are not availiable in the class path", e);
        }
    }

    /**
     * xPath must not be null, but a null namespace map is allowed. The extension prefix is put
     * last, so it replaces any caller mapping for the same prefix.
     */
    public XPathEvaluator(String xPath, Node here, Map xmlNSdeclarations, DOMCryptoContext context) throws XPathException {
        if (xPath == null) {
            throw new NullPointerException("Argument 'xpathExpr' can not be null");
        }
        additionalNSPrefixes_ = new HashMap();
        if (xmlNSdeclarations != null) {
            additionalNSPrefixes_.putAll(xmlNSdeclarations);
        }
        additionalNSPrefixes_.put(XPATH_EXT_FUNC_NS_PREFIX, XPATH_EXT_FUNC_NS_URI);
        hereNode_ = here;
        // Built once. here() hands out this same list on every call.
        hereResult_ = Nodes.singletonNodeList(hereNode_);
        cryptoContext_ = context;
    }

    /**
     * Return new xpath String with every occurance of a function f prefixed by the extension function prefix.
     */
    protected String prefixExtFunc(String xPath, String f) {
        StringBuffer buf = new StringBuffer();
        int pos = -1;
        int last = 0;
        while (true) {
            pos = xPath.indexOf(f, pos + 1);
            if (pos == -1) {
                break;
            }
            buf.append(xPath.substring(last, pos)).append(XPATH_EXT_FUNC_NS_PREFIX).append(":");
            last = pos;
        }
        buf.append(xPath.substring(last, xPath.length()));
        return buf.toString();
    }

    /**
     * Evaluate the xpath expression with the specified context node.
     */
    public abstract Iterator evaluate(Node contextNode) throws XPathException;

    /**
     * Evaluate the xpath expression with the specified context node.
     */
    public abstract boolean evaluateBoolean(Node contextNode) throws XPathException;

 /**
     * Creates an XPathEvaluator instance. First look for an XPath 3.0 capable 
     * org.w3c.dom.xpath.XPathEvaluator implementation via getFeature of the
     * DOM implementation. If none is returned, fall back to
     * org.apache.xpath.domapi.XPathEvaluatorImpl.
     *
     * @param domImplementation
     *   The document context for which the XPathEvaluator is created.
     *
     * @return the evaluator, or null if no XPath DOM module is available.
     *
     * @throws XPathException (wrapping another exception) if the invocation
     * of getFeature throws an exception.
     *
     * @see org.w3c.dom.xpath.XPathEvaluator
     * @see org.apache.xpath.domapi.XPathEvaluatorImpl
     */
    public static org.w3c.dom.xpath.XPathEvaluator 
    newXPathEvaluator( final DOMImplementation domImplementation)
        throws XPathException
    {
        // Only a DOM implementation that reports the XPath 3.0 feature, with or without "+", is
        // asked. Otherwise null is returned.
        if(  domImplementation.hasFeature( "+XPath", "3.0") 
          || domImplementation.hasFeature(   "XPath", "3.0"))
        {

            Method getFeatureMethod = null;
            try {
                // getFeature(String, String) is looked up reflectively. If it is absent, the
                // method falls through to return null.
                getFeatureMethod 
                = domImplementation.getClass().getMethod
                    (
                        "getFeature"
                    ,   new Class[]{String.class, String.class}
                    );
            } catch( NoSuchMethodException ex) {
                getFeatureMethod = null;
            }

            if( getFeatureMethod != null) {
                Object xPathEvaluator = null;
                try {
                    xPathEvaluator 
                    = getFeatureMethod.invoke
                        (
                            domImplementation
                        ,   new String[]{ "XPath", "3.0"}
                        );
                } catch( IllegalArgumentException ex) {
                    throw new XPathException( ex);
                } catch( IllegalAccessException ex) {
                    throw new XPathException( ex);
                } catch( InvocationTargetException ex) {
                    throw new XPathException( ex);
                }
                // A result that is not a DOM XPathEvaluator falls back to the Xalan implementation
                // below.
                if( xPathEvaluator instanceof org.w3c.dom.xpath.XPathEvaluator) {
                    return (org.w3c.dom.xpath.XPathEvaluator)xPathEvaluator;
                }

                try {
                    Class aClass
                    = XSecProvider.classForName
                        (   XSecProvider.getPackageName( "org.apache.xpath") 
                        +   ".domapi.XPathEvaluatorImpl"
                        );
                    // getInterfaces lists only interfaces declared directly on the class. Any
                    // failure here is swallowed and null is returned.
                    Class[] interfaces = aClass.getInterfaces();
                    for( int i= 0; i < interfaces.length; i++) {
                        if( interfaces[i].getName().equals( "org.w3c.dom.xpath.XPathEvaluator")) {
                            try {
                                xPathEvaluator = aClass.newInstance();
                                return (org.w3c.dom.xpath.XPathEvaluator)xPathEvaluator;
                            } catch( Exception ex) {} 
                        }
                    }
                } catch( Exception ex) {}
            }
        } 
        return null;
    }

}
