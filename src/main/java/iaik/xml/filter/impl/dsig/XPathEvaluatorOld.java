package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.Nodes;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XPath evaluator for one context, based on the Xalan XPath implementation.
 * 
 */
public class XPathEvaluatorOld extends XPathEvaluator {

    /**
     * Prefixes in the supplied map take precedence. Other prefixes are resolved from declarations
     * in scope at the here node.
     */
    public static class PrefixResolver extends PrefixResolverDefault {

        Map nsMap_;

        private final XPathEvaluatorOld xpathEvaluator;

        PrefixResolver(XPathEvaluatorOld xpathEvaluator, Node xpathExpressionContext, Map nsMap) {
            super(xpathExpressionContext);
            this.xpathEvaluator = xpathEvaluator;
            nsMap_ = nsMap;
        }

        /**
         * @see org.apache.xml.utils.PrefixResolver#getNamespaceForPrefix(java.lang.String)
         */
        public String getNamespaceForPrefix(String prefix) {
            String namespace;
            // containsKey is used instead of a null check on get, so a prefix mapped to null
            // yields null and does not fall back.
            if (nsMap_.containsKey(prefix)) {
                namespace = (String) nsMap_.get(prefix);
            } else {
                namespace = super.getNamespaceForPrefix(prefix);
            }
            return namespace;
        }
    }

    /**
     * Provider for Modification of xpath behaviour. This is needed for the DSIG xpath here() and id() functions
     */
    public class XPathContextOwner implements ExtensionsProvider {
        /**
         * get current context node.
         * 
         * @return the current context node (the one currently evaluated)
         */
        private Node getCurrentContextNode() {
            // This is the node Xalan is evaluating at the moment, which can differ from the node
            // passed to evaluate.
            return context_.getExpressionContext().getContextNode();
        }

        /**
         * implement xpath id() lookup.
         * 
         * @param currentContextNode
         *            the node to perform id lookup for. If the context node is a document, all ids within the doc will be looked up, otherwise, only
         *            ids within the owner document will be returned.
         * @param id
         *            the id to look for
         * @return the element, or null if the id could not be resolved.
         */
        private Element getElementById(Node currentContextNode, String id) {
            // A document node has no owner document, so it is used directly.
            Document doc = (currentContextNode.getNodeType() == Node.DOCUMENT_NODE) ? (Document) currentContextNode
                    : currentContextNode.getOwnerDocument();
            return doc.getElementById(id);
        }

        /**
         * @see org.apache.xpath.ExtensionsProvider#functionAvailable(java.lang.String, java.lang.String)
         */
        public boolean functionAvailable(String ns, String funcName) throws TransformerException {
            // Must cover the same function names the constructor prefixes with the extension
            // namespace.
            if (XPathEvaluatorOld.XPATH_EXT_FUNC_NS_URI.equals(ns)) {
                if ("here".equals(funcName) || "id".equals(funcName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @see org.apache.xpath.ExtensionsProvider#elementAvailable(java.lang.String, java.lang.String)
         */
        public boolean elementAvailable(String ns, String elemName) throws TransformerException {
            return false;
        }

        /**
         * Execute the function with namespace ns and name funcName, or throw a TransformerException if function is not supported.
         * 
         * @see org.apache.xpath.ExtensionsProvider#extFunction(java.lang.String, java.lang.String, java.util.Vector, java.lang.Object)
         */
        public Object extFunction(String ns, String funcName, Vector argVec, Object methodKey) throws TransformerException {
            if (XPathEvaluatorOld.XPATH_EXT_FUNC_NS_URI.equals(ns)) {
                // here() ignores its arguments and always returns the list built in the base
                // constructor.
                if ("here".equals(funcName)) {
                    return (hereResult_);
                }
                // id() must get exactly one string argument. Any other call reaches the
                // TransformerException below. The document of the context node is searched first,
                // and the crypto context only on a miss. null is returned when both miss.
                if ("id".equals(funcName) && argVec.size() == 1 && (argVec.get(0) instanceof XString)) {
                    Element element = null;

                    String id = ((XString) argVec.get(0)).str();

                    Node contextNode = getCurrentContextNode();
                    if (contextNode != null) {
                        element = getElementById(contextNode, id);
                    }

                    // if the element could not be found in context, test the cryptoContext.
                    if (element == null) {
                        if (cryptoContext_ != null) {
                            element = cryptoContext_.getElementById(id);
                        }
                    }
                    return element;
                }
            }
            throw new TransformerException("Function " + ns + ":" + funcName + " not available.");
        }

        /**
         * @see org.apache.xpath.ExtensionsProvider#extFunction(org.apache.xpath.functions.FuncExtFunction, java.util.Vector)
         */
        public Object extFunction(FuncExtFunction extFunction, Vector argVec) throws TransformerException {
            return extFunction(extFunction.getNamespace(), extFunction.getFunctionName(), argVec, extFunction.getMethodKey());
        }

    }

    private PrefixResolver prefixResolver_;
    private XPathContextOwner contextOwner_;
    private org.apache.xpath.XPathContext context_;
    private org.apache.xpath.XPath xpath_;

    public XPathEvaluatorOld(String xPath, Node here, Map xmlNSdeclarations, DOMCryptoContext context) throws XPathException {
        super(xPath, here, xmlNSdeclarations, context);
        // The rewrite routes here() and id() through the extension namespace, so Xalan calls
        // XPathContextOwner instead of its built-in functions.
        xPath = prefixExtFunc(xPath, "here()");
        xPath = prefixExtFunc(xPath, "id(");
        contextOwner_ = new XPathContextOwner();
        // One XPathContext per evaluator, reused by every evaluate and evaluateBoolean call.
        context_ = new XPathContext(contextOwner_);
        // Resolves prefixes against the here node plus the map assembled by the base constructor,
        // which includes the extension prefix.
        prefixResolver_ = new PrefixResolver(this, here, additionalNSPrefixes_);

        try {
            xpath_ = new org.apache.xpath.XPath(xPath, null, prefixResolver_, org.apache.xpath.XPath.SELECT, null);
        } catch (TransformerException e) {
            throw new XPathException(e);
        }
    }

    public Iterator evaluate(Node contextNode) throws XPathException {
        try {
            XObject result = xpath_.execute(context_, contextNode, prefixResolver_);
            // A result that is not a node-set fails in nodeset() and surfaces as XPathException.
            return Nodes.iterator(result.nodeset());
        } catch (TransformerException e) {
            throw new XPathException(e);
        }
    }

    public boolean evaluateBoolean(Node contextNode) throws XPathException {
        try {
            XObject xobj = xpath_.execute(context_, contextNode, prefixResolver_);
            // Standard XPath boolean conversion applies, so for example an empty node-set gives
            // false.
            return xobj.bool();
        } catch (TransformerException e) {
            e.printStackTrace();
            throw new XPathException(e);
        }
    }

}
