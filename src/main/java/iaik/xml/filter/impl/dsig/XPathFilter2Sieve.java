package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Sieve of a list of XPaths
 * 
 */
public class XPathFilter2Sieve extends FilterIterator {

    /**
     * One filter step. Its node set is computed once for the whole document on the first skip
     * call.
     */
    private class XPath {

        XPathType.Filter filter_;

        Set nodeSet_ = new HashSet();

        XPathEvaluator evaluator_;

        XPath(XPathType.Filter filter, XPathEvaluator evaluator) {
            if (filter == null) {
                throw new NullPointerException();
            }
            filter_ = filter;
            evaluator_ = evaluator;
        }

        /**
         * A step without an evaluator, the initial union, adds only the context node. Its
         * descendants are included by inheritance in skip.
         */
        void evaluate(Node contextNode) throws XPathException {
            if (evaluator_ != null) {
                Iterator i = evaluator_.evaluate(contextNode);
                while (i.hasNext()) {
                    nodeSet_.add(i.next());
                }
            } else {
                nodeSet_.add(contextNode);
            }
        }
    }

    private List xPaths_;

    private boolean evaluated_ = false;

    private static class Ancestor {
        Node node_;

        boolean inUnionAndNotInSubtract_ = false;

        Set intersects_ = new HashSet();

        public Ancestor(Node node) {
            node_ = node;
        }
    }

    private Stack ancestorStack_ = new Stack();

    private Stack tempStack_ = new Stack();

    private Map ancestorMap_ = new HashMap();

    /**
     * Initialize a new Sieve with the given xPathType chain.
     * 
     * @param iterator
     *            The source of the nodeIterator to be filtered.
     * @param xPathTypeList
     *            The list of XPathType filters.
     * @param contextNodeList
     *            DOM nodes to be used as context information for the xpath evaluation, one per filter.
     * @param context
     *            optional domCryptoContext. (may be null)
     * @throws XPathException
     *             If one of the xpath expressions is syntactically wrong or not supported.
     */
    public XPathFilter2Sieve(Iterator iterator, List xPathTypeList, List contextNodeList, DOMCryptoContext context) throws XPathException {
        super(iterator);

        // Filters and context nodes are paired by position, so both lists must have the same
        // length.
        if (xPathTypeList == null || contextNodeList == null || xPathTypeList.size() != contextNodeList.size()) {
            throw new IllegalArgumentException("List xpathList and onwerList can not be null and must be of same size");
        }
        xPaths_ = new ArrayList(xPathTypeList.size());
        // A union of the document node comes first, so every node starts out included before the
        // listed filters apply.
        xPaths_.add(new XPath(XPathType.Filter.UNION, null)); // the whole document as initial union
        Iterator xPathTypes = xPathTypeList.iterator();
        Iterator contextNodes = contextNodeList.iterator();
        while (xPathTypes.hasNext()) {
            XPathType xPathType = (XPathType) xPathTypes.next();
            Node contextNode = (Node) contextNodes.next();
            XPathEvaluator evaluator = XPathEvaluator.newXPathEvaluator(xPathType.getExpression(), contextNode, xPathType.getNamespaceMap(),
                    context);
            xPaths_.add(new XPath(xPathType.getFilter(), evaluator));
        }
    }

    private Node getParent(Node node) {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr) node).getOwnerElement();
        }
        return node.getParentNode();
    }

    /**
     * Nodes must arrive in document order, because each node's record inherits from its parent's
     * record on the stack. All node sets are evaluated once, using the document of the first node
     * seen.
     */
    protected boolean skip(Object obj) {
        if (!this.evaluated_) {
            try {
                Node contextNode = (((Node) obj).getNodeType() == Node.DOCUMENT_NODE) ? (Node) obj : ((Node) obj).getOwnerDocument();
                Iterator xpathIterator = xPaths_.iterator();
                while (xpathIterator.hasNext()) {
                    XPath xPath = (XPath) xpathIterator.next();
                    xPath.evaluate(contextNode);
                }
                evaluated_ = true;

            } catch (XPathException e) {
                throw new SkipException(e);
            }

        }

        // The node and its ancestors are collected bottom-up here and rebuilt top-down below, so
        // parents get their records before children.
        tempStack_.push(obj);

        Node commonAncestor = getParent((Node) obj);
        while (commonAncestor != null && !ancestorMap_.containsKey(commonAncestor)) {
            tempStack_.push(commonAncestor);
            commonAncestor = getParent(commonAncestor);
        }
        while (!ancestorStack_.isEmpty() && ((Ancestor) (ancestorStack_.peek())).node_ != commonAncestor) {
            ancestorMap_.remove(ancestorStack_.pop());
        }

        while (!tempStack_.isEmpty()) {
            // Each record starts from the parent record's intersect set, so inclusion passes down
            // the tree.
            Ancestor ancestor = new Ancestor((Node) tempStack_.pop());
            if (!ancestorStack_.isEmpty()) {
                ancestor.intersects_.addAll(((Ancestor) ancestorStack_.peek()).intersects_);
            }

            // The filters apply in order to the subtrees of their node sets: intersects_ holds every
            // filter whose subtree holds the node (the parent's plus those holding the node itself).
            boolean in = false;
            Iterator xpathIterator = xPaths_.iterator();
            while (xpathIterator.hasNext()) {
                XPath xPath = (XPath) xpathIterator.next();
                if (xPath.nodeSet_.contains(ancestor.node_)) {
                    ancestor.intersects_.add(xPath);
                }
                boolean inSubtree = ancestor.intersects_.contains(xPath);
                if (xPath.filter_ == XPathType.Filter.INTERSECT) {
                    in = in && inSubtree;
                } else if (xPath.filter_ == XPathType.Filter.SUBTRACT) {
                    in = in && !inSubtree;
                } else {
                    in = in || inSubtree;
                }
            }
            ancestor.inUnionAndNotInSubtract_ = in;
            ancestorStack_.push(ancestor);
            ancestorMap_.put(ancestor, null);
        }

        Ancestor parent = (Ancestor) ancestorStack_.peek();
        // The stack always holds at least the record for obj here. The node is skipped unless the
        // filters, applied in order, keep it.
        return this.ancestorStack_.isEmpty() ? true : !parent.inUnionAndNotInSubtract_;
    }

}
