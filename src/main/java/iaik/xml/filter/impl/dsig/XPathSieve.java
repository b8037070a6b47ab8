package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Sieve of an xpath set.
 * 
 * 
 */
public class XPathSieve extends FilterIterator {

    protected XPathEvaluator evaluator_;

    /**
     * Initialize a new Sieve with the given xpath string.
     * 
     * @param iterator
     *            The source of the nodeIterator to be filtered.
     * @param xpathExpr
     *            The xpath expression to be evaluated.
     * @param contextNode
     *            DOM node to be used as context information for the xpath evaluation.
     * @param xmlNSdeclarations
     *            additional namespace declarations for the xpath expression.
     * @param context
     *            optional domCryptoContext. (may be null)
     * @throws XPathException
     *             If the passed xpath expression is syntactically wrong or not supported.
     */
    public XPathSieve(Iterator iterator, String xpathExpr, Node contextNode, Map xmlNSdeclarations, DOMCryptoContext context) throws XPathException {
        super(iterator);
        iterator_ = iterator;
        // Created once and reused for every node, each node serving in turn as the context node.
        evaluator_ = XPathEvaluator.newXPathEvaluator(xpathExpr, contextNode, xmlNSdeclarations, context);
    }

    /**
     * A node is kept only when the expression is true with that node as context. Evaluation errors
     * are printed and rethrown as SkipException.
     */
    public boolean skip(Object obj) throws SkipException {
        try {
            return !evaluator_.evaluateBoolean((Node) obj);
        } catch (XPathException e) {
            e.printStackTrace();
            throw new SkipException(e);
        }
    }
}
