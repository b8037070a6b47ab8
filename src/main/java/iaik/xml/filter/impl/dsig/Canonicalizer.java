package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * <p>Internal helper class implementing a C14N algorithm</p>
 * Note: This is not a complete C14N implmementation but takes several short cuts
 * or relies on results from previous processing steps.
 */
public class Canonicalizer {
    private Writer writer_;
    private ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();
    private Iterator nodeIterator_;
    private boolean finished_ = false;
    private boolean exclusive_ = false;
    private Set inclusiveNSPrefixes_ = new HashSet();

    private boolean withComments_ = false;


    private static class Ancestor {
        Ancestor(Element elem) {
            element = elem;
        }

        Element element;
        Map renderedNSPrefixes = new HashMap();
        Attr xmlBaseNodeInNodeSet;
        Map inscopeXMLAttribs = new HashMap();
        Map nsNodesInNodeSet = new TreeMap();
        Set visiblyUtilizedNSPrefixes = new HashSet();
        boolean isInNodeSet = false;
    }

    private Stack ancestorStack_ = new Stack();
    private Map ancestorMap_ = new HashMap();
    private Stack outputAncestorStack_ = new Stack();
    private SortedMap topOfStackAttrNodesInNodeSet_ = new TreeMap();
    private boolean topOfStackHasBeenRendered_ = false;
    private List renderedAdjacentText_ = null;

    private boolean c14n11_ = false;

    private static final char[] CR_XD = {'&', '#', 'x', 'D', ';'};
    private static final char[] CR_AMP = {'&', 'a', 'm', 'p', ';'};
    private static char[] CR_X9 = {'&', '#', 'x', '9', ';'};
    private static char[] CR_XA = {'&', '#', 'x', 'A', ';'};

    /**
     * Gives compatibility with results produced by IAIK-JXML prior version 1.13
     */
    public static void setBackToCompatibilityPrior1_13() {
        CR_X9 = new char[]{'&', '#', 'x', '9'};
        CR_XA = new char[]{'&', '#', 'x', 'A'};
    }

    private static final char[] CR_LT = {'&', 'l', 't', ';'};
    private static final char[] CR_GT = {'&', 'g', 't', ';'};
    private static final char[] CR_QOUT = {'&', 'q', 'u', 'o', 't', ';'};
    private static final char[] PI_START = {'<', '?'};
    private static final char[] PI_END = {'?', '>'};
    private static final char[] CN_START = {'<', '!', '-', '-'};
    private static final char[] CN_END = {'-', '-', '>'};
    private static final char[] DEF_NS_DECL = {' ', 'x', 'm', 'l', 'n', 's', '=', '"', '"'};
    private static final String XMLNS = "xmlns".intern();
    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace".intern();



    /**
     * Creates a new <code>Canonicalizer</code>
     *
     * @param nodeIterator        Iterator over the node set to canonicalize
     * @param withComments        indicates wheter the result should contain comments or not
     * @param exclusive           indicates wheter to use exclusive c14n or not
     * @param inclusiveNSPrefixes a list containing prefixes that will be treated the same as
     *                            visibly utilized by the application (@ nullable @)
     */
    public Canonicalizer(Iterator nodeIterator, boolean withComments, boolean exclusive, List inclusiveNSPrefixes) {
        this(nodeIterator, withComments, exclusive, false, inclusiveNSPrefixes);
    }

    /**
     * Creates a new <code>Canonicalizer</code>
     *
     * @param nodeIterator        Iterator over the node set to canonicalize
     * @param withComments        indicates wheter the result should contain comments or not
     * @param exclusive           indicates wheter to use exclusive c14n or not
     * @param c14n11              indicates whether to use c14n11
     * @param inclusiveNSPrefixes a list containing prefixes that will be treated the same as
     *                            visibly utilized by the application (@ nullable @)
     */
    public Canonicalizer(Iterator nodeIterator, boolean withComments, boolean exclusive, boolean c14n11, List inclusiveNSPrefixes) {


        if (nodeIterator == null)
            throw new NullPointerException("Argument 'nodeIterator' can not be null");

        nodeIterator_ = nodeIterator;
        withComments_ = withComments;
        exclusive_ = exclusive;
        c14n11_ = c14n11;
        if (!exclusive && inclusiveNSPrefixes != null)
            throw new IllegalArgumentException("If argument 'exclusive' is false, argument 'inclusiveNSPrefixes' must be null");

        if (exclusive && inclusiveNSPrefixes != null) {
            for (Iterator prefixes = inclusiveNSPrefixes.iterator(); prefixes.hasNext();) {
                String prefix = (String)prefixes.next();
                if ("#default".equals(prefix)) {
                    inclusiveNSPrefixes_.add("");
                } else {
                    inclusiveNSPrefixes_.add(prefix);
                }
            }
        }

        try {
            writer_ = new OutputStreamWriter(buffer_, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }


    /**
     * Gets the canonicalized bytes for the next node in the node set
     *
     * @return the canonicalized content for the next node, null if processing is finished
     */
    public byte[] processNextNode() {
        if (finished_)
            return null;

        buffer_.reset();

        try {
            if (!nodeIterator_.hasNext()) {
                update(null);
                finished_ = true;
            } else {
                Node nextNode = (Node)nodeIterator_.next();

                update(nextNode);

                switch (nextNode.getNodeType()) {
                    case Node.ATTRIBUTE_NODE: { // Don't output any attr nodes
                        Ancestor topOfStack = (Ancestor)ancestorStack_.peek();
                        Attr attr = (Attr)nextNode;
                        if (XMLNS.equals(attr.getLocalName()))  {
                            if (attr.getNodeValue() != null && attr.getNodeValue().length() > 0) {// skip empty default ns declarations
                                topOfStack.nsNodesInNodeSet.put("", attr); // map the default ns
                            }
                        } else if (XMLNS.equals(attr.getPrefix()) || "xmlns:xml".equals(attr.getName())) {
                            topOfStack.nsNodesInNodeSet.put(attr.getLocalName(), attr);
                        } else {
                            String nsURI = attr.getNamespaceURI();
                            String nsPrefix = attr.getPrefix();
                            String lname = attr.getLocalName();
                            if (lname == null)
                                lname = attr.getName();

                            topOfStackAttrNodesInNodeSet_.put(
                                    (nsURI == null ? "" : nsURI) + '\u0000' + lname, attr);

                            if (nsPrefix != null && nsPrefix.length() > 0) {
                                topOfStack.visiblyUtilizedNSPrefixes.add(nsPrefix);
                            }
                        }
                        break;
                    }
                    case Node.ELEMENT_NODE: {
                        Ancestor ancestor = (Ancestor)ancestorStack_.peek();

                        ancestor.isInNodeSet = true;

                        String prefix = nextNode.getPrefix();
                        ancestor.visiblyUtilizedNSPrefixes.add(prefix == null ? "" : prefix);

                        renderedAdjacentText_ = null;

                        break;
                    }
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE: {
                        if (renderedAdjacentText_ != null &&
                                renderedAdjacentText_.remove(nextNode))
                            break;

                        // render adjacent text nodes together and remember them so they are skipped later
                        Node currentSib = nextNode;
                        while (currentSib != null && (currentSib.getNodeType() == Node.CDATA_SECTION_NODE ||
                                currentSib.getNodeType() == Node.TEXT_NODE)) {
                            renderText((CharacterData)currentSib);

                            if (renderedAdjacentText_ == null) {
                                renderedAdjacentText_ = new ArrayList();
                            }

                            renderedAdjacentText_.add(currentSib);
                            currentSib = currentSib.getNextSibling();
                        }
                        break;
                    }
                    case Node.PROCESSING_INSTRUCTION_NODE: {
                        renderProcessingInstruction((ProcessingInstruction)nextNode);
                        break;
                    }
                    case Node.COMMENT_NODE:
                        if (withComments_)
                            renderComment((Comment)nextNode);
                        break;
                }
            }

            writer_.flush();
            return buffer_.toByteArray();

        } catch (IOException ex) { //should never happen
            throw new RuntimeException("Canonicalization ERROR. Writing to the internal buffer failed. " +
                    ex.getMessage());
        }
    }

    private Element getParent(Node node) {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE)
            return ((Attr)node).getOwnerElement();

        Node parent = node.getParentNode();
        if (parent == null)
            return null;

        return parent.getNodeType() == Node.ELEMENT_NODE ? (Element)parent : null;
    }

    private int getPosition(Node node) {
        if (getParent(node) == null) {
            Document doc = node.getOwnerDocument();
            NodeList docChilds = doc.getChildNodes();
            int docElementPos = -1;
            int nodePos = -1;
            for (int i = 0; i < docChilds.getLength(); i++) {
                Node n = docChilds.item(i);

                if (n == doc.getDocumentElement()) {
                    docElementPos = i;
                } else if (n == node) {
                    nodePos = i;
                }
            }

            if (docElementPos > nodePos)
                return -1;
            else if (docElementPos < nodePos)
                return 1;
            else
                return 0;
        } else {
            return 0;
        }

    }


    private boolean isInAxis(Node node) { // TODO: other node types
        if (ancestorStack_.isEmpty())
            return false;

        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            Ancestor topOfStack = (Ancestor)ancestorStack_.peek();

            return getParent(node) == topOfStack.element;
        }

        return false;
    }

    private void update(Node nextNode) throws IOException {
        Stack nonrenderedStack = new Stack();
        Element commonAncestorElement;

        if (nextNode == null) {
            commonAncestorElement = null; // Finished: clear all
            if (!topOfStackHasBeenRendered_ && !ancestorStack_.isEmpty()) {
                renderTopOfStackStart();
                topOfStackHasBeenRendered_ = true;
            }
        } else {
            if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                nonrenderedStack.push(nextNode);
            }

            Element ancestorElement = getParent(nextNode);
            while (ancestorElement != null && !ancestorMap_.containsKey(ancestorElement)) {
                nonrenderedStack.push(ancestorElement);
                ancestorElement = getParent(ancestorElement);
            }
            commonAncestorElement = ancestorElement;

            if (!topOfStackHasBeenRendered_ && !ancestorStack_.isEmpty() && !isInAxis(nextNode)) {
                renderTopOfStackStart();
                topOfStackHasBeenRendered_ = true;
            }

        }

        while (!ancestorStack_.isEmpty() &&
                ((Ancestor)ancestorStack_.peek()).element != commonAncestorElement) {
            renderTopOfStackEnd();
            Ancestor ancestor = (Ancestor)ancestorStack_.pop();
            ancestorMap_.remove(ancestor.element);

            topOfStackAttrNodesInNodeSet_.clear();
        }



        Map inheritedXMLAttribs = null;

        if (!nonrenderedStack.isEmpty()) {
            if (!exclusive_) {
                inheritedXMLAttribs = new HashMap();
                if (!ancestorStack_.isEmpty()) {
                    Ancestor commonAncestor = (Ancestor)ancestorStack_.peek();
                    inheritedXMLAttribs = commonAncestor.inscopeXMLAttribs;
                }
            }

            topOfStackAttrNodesInNodeSet_.clear();
            topOfStackHasBeenRendered_ = false;
        }


        while (!nonrenderedStack.isEmpty()) {
            Element ancestorElement = (Element)nonrenderedStack.pop();
            Ancestor ancestor = new Ancestor(ancestorElement);

            Map inscopeXMLAttribs = null;

            if (!exclusive_) {
                inscopeXMLAttribs = new HashMap();
                inscopeXMLAttribs.putAll(inheritedXMLAttribs);

                NamedNodeMap attributes = ancestorElement.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr attrib = (Attr)attributes.item(i);
                    if ("xml".equals(attrib.getPrefix())) {
                        if (c14n11_ && ("id".equals(attrib.getLocalName()) || "base".equals(attrib.getLocalName()))) {
                            if (c14n11_ && "base".equals(attrib.getLocalName())) {

                                Attr baseAttr = (Attr)inheritedXMLAttribs.get(attrib.getNamespaceURI() + '\u0000' + attrib.getLocalName());
                                if (baseAttr == null) {
                                    baseAttr = attrib;
                                } else if (baseAttr != null) {
                                    // join uri references: baseAttr + attrib
                                    try {
                                        URI base = new URI(baseAttr.getValue());
                                        URI r = new URI(attrib.getValue());

                                        URI t = base.joinUriReference(r);

                                        baseAttr = ancestorElement.getOwnerDocument().
                                                createAttributeNS(attrib.getNamespaceURI(), attrib.getLocalName());
                                        baseAttr.setValue(t.toString());
                                        baseAttr.setPrefix("xml");

                                    } catch (URIException e) {
                                        throw new IOException(e.getMessage());
                                    }
                                }


                                if (baseAttr != null) {
                                    inscopeXMLAttribs.put(attrib.getNamespaceURI() + '\u0000' + attrib.getLocalName(), baseAttr);
                                }
                            } else if (c14n11_ && "id".equals(attrib.getLocalName())) {
                                // not inherited
                            }
                        } else {
                            inscopeXMLAttribs.put(attrib.getNamespaceURI() + '\u0000' +
                                    attrib.getLocalName(), attrib);
                        }
                    }
                }
            }
            ancestor.inscopeXMLAttribs = inscopeXMLAttribs;


            ancestorStack_.push(ancestor);
            ancestorMap_.put(ancestorElement, ancestor);

            inheritedXMLAttribs = inscopeXMLAttribs;
        }
    }

    private void renderProcessingInstruction(ProcessingInstruction instruction) throws IOException {
        int pos = getPosition(instruction);

        if (pos > 0)
            writer_.write('\n');

        writer_.write(PI_START);
        writer_.write(instruction.getTarget());

        String data = instruction.getData();
        if (data != null && data.length() > 0) {
            final char charD = '\r';

            writer_.write(' ');

            char[] d = data.toCharArray();

            int start = 0;
            int length = 0;
            for (int i = 0; i < d.length; i++) {
                switch (d[i]) {
                    case charD: {
                        writer_.write(d, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_XD);
                        break;
                    }
                    default:
                        length++;
                }
            }
            if (length > 0)
                writer_.write(d, start, length);
        }

        writer_.write(PI_END);

        if (pos < 0)
            writer_.write('\n');
    }

    private void renderComment(Comment comment) throws IOException {
        int pos = getPosition(comment);


        if (pos > 0)
            writer_.write('\n');

        writer_.write(CN_START);
        writer_.write(comment.getNodeValue());
        writer_.write(CN_END);

        if (pos < 0)
            writer_.write('\n');
    }


    private void renderAttr(Attr attr) throws IOException {
        writer_.write(' ');
        writer_.write(attr.getNodeName()); // uses qualified name
        writer_.write('=');
        writer_.write('"');

        final char char9 = '\u0009';
        final char charA = '\n';
        final char charD = '\r';
        final char charQ = '\"';
        final char charAmp = '&';
        final char charLt = '<';

        String value = attr.getNodeValue();
        if (value != null && value.length() > 0) {
            char[] v = value.toCharArray();

            int start = 0;
            int length = 0;
            for (int i = 0; i < v.length; i++) {
                switch (v[i]) {
                    case charLt: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_LT);
                        break;
                    }
                    case charQ: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_QOUT);
                        break;
                    }
                    case charAmp: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_AMP);
                        break;
                    }
                    case char9: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_X9);
                        break;
                    }
                    case charA: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_XA);
                        break;
                    }
                    case charD: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_XD);
                        break;
                    }
                    default:
                        length++;
                }
            }
            if (length > 0)
                writer_.write(v, start, length);
        }

        writer_.write('"');
    }


    private void renderText(CharacterData text) throws IOException {
        final char charD = '\r';
        final char charAmp = '&';
        final char charLt = '<';
        final char charGt = '>';

        String data = text.getNodeValue();
        if (data != null && data.length() > 0) {

            char[] v = data.toCharArray();

            int start = 0;
            int length = 0;
            for (int i = 0; i < v.length; i++) {
                switch (v[i]) {
                    case charAmp: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_AMP);
                        break;
                    }
                    case charLt: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_LT);
                        break;
                    }
                    case charGt: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_GT);
                        break;
                    }
                    case charD: {
                        writer_.write(v, start, length);
                        start += length + 1;
                        length = 0;
                        writer_.write(CR_XD);
                        break;
                    }
                    default:
                        length++;
                }
            }
            if (length > 0)
                writer_.write(v, start, length);
        }
    }

    private Ancestor getNearestOutputAncestorVisiblyUtilizing(String nsPrefix) {
        for (ListIterator outputAncestors = outputAncestorStack_.listIterator(outputAncestorStack_.size());
             outputAncestors.hasPrevious();) {

            Ancestor outputAncestor = (Ancestor)outputAncestors.previous();
            if (outputAncestor.visiblyUtilizedNSPrefixes.contains(nsPrefix))
                return outputAncestor;
        }
        return null;
    }

    private void renderTopOfStackStart() throws IOException {
        Ancestor topOfStack = (Ancestor)ancestorStack_.peek();
        Ancestor nearestRenderedAncestor = outputAncestorStack_.isEmpty() ? null : (Ancestor)outputAncestorStack_.peek();


        Element element = topOfStack.element;

        if (topOfStack.isInNodeSet) {
            writer_.write('<');
            writer_.write(element.getNodeName()); // qname
        }

        if (nearestRenderedAncestor != null)
            topOfStack.renderedNSPrefixes.putAll(nearestRenderedAncestor.renderedNSPrefixes);

        if (topOfStack.isInNodeSet && !topOfStack.nsNodesInNodeSet.containsKey("")) {

            if (exclusive_ && !inclusiveNSPrefixes_.contains("")) {
                if (topOfStack.visiblyUtilizedNSPrefixes.contains("")) {
                    Ancestor nearestVisiblyUtilizingOutputAncestor = getNearestOutputAncestorVisiblyUtilizing("");
                    if (nearestVisiblyUtilizingOutputAncestor != null && nearestVisiblyUtilizingOutputAncestor.nsNodesInNodeSet.containsKey("")) {
                        writer_.write(DEF_NS_DECL);
                        topOfStack.renderedNSPrefixes.put("", "");
                    }
                }
            } else if (nearestRenderedAncestor != null && nearestRenderedAncestor.nsNodesInNodeSet.containsKey("")) {
                writer_.write(DEF_NS_DECL);
                topOfStack.renderedNSPrefixes.put("", "");
            }
        }

        boolean render;

        for (Iterator nsNodeEntries = topOfStack.nsNodesInNodeSet.entrySet().iterator();
             nsNodeEntries.hasNext();) {
            Map.Entry entry = (Map.Entry)nsNodeEntries.next();

            String nsPrefix = (String)entry.getKey();
            Attr attr = (Attr)entry.getValue();
            String nsURI = attr.getNodeValue();

            render = false;

            if ("xml".equals(nsPrefix) && XML_URI.equals(nsURI)) {
                continue;
            }

            if (exclusive_ && !inclusiveNSPrefixes_.contains(nsPrefix)) {
                if (topOfStack.isInNodeSet && topOfStack.visiblyUtilizedNSPrefixes.contains(nsPrefix)) {
                    if (!topOfStack.renderedNSPrefixes.containsKey(nsPrefix)) {
                        render = true;
                    } else {
                        Ancestor visbiblyUtilizingAncestor  = getNearestOutputAncestorVisiblyUtilizing(nsPrefix);
                        Attr ancestorsNsAttr = (Attr)visbiblyUtilizingAncestor.nsNodesInNodeSet.get(nsPrefix);

                        if (ancestorsNsAttr == null || !nsURI.equals(ancestorsNsAttr.getNodeValue())) {
                            render = true;
                        }
                    }
                }
            } else {
                if (nearestRenderedAncestor == null) {
                    render = true;
                } else {
                    Attr ancestorsNsAttr = (Attr)nearestRenderedAncestor.nsNodesInNodeSet.get(nsPrefix);

                    if (ancestorsNsAttr == null || !nsURI.equals(ancestorsNsAttr.getNodeValue())) {
                        render = true;
                    }
                }
            }

            if (render) {
                renderAttr(attr);
                topOfStack.renderedNSPrefixes.put(nsPrefix, nsURI);
            }
        }

        if (!exclusive_) {
            if (topOfStack.isInNodeSet &&
                    (nearestRenderedAncestor == null || nearestRenderedAncestor.element != getParent(element))) {
                Map toRenderXMLAttribs = new HashMap();
                toRenderXMLAttribs.putAll(topOfStack.inscopeXMLAttribs);

                if (toRenderXMLAttribs.containsKey(XML_URI + '\u0000' + "base")) {
                    Attr baseAttr = (Attr)toRenderXMLAttribs.get(XML_URI + '\u0000' + "base");
                    if (nearestRenderedAncestor != null && nearestRenderedAncestor.xmlBaseNodeInNodeSet == baseAttr) {
                        toRenderXMLAttribs.remove(XML_URI + '\u0000' + "base");
                    } else {
                        topOfStack.xmlBaseNodeInNodeSet = baseAttr;
                        topOfStack.inscopeXMLAttribs.remove(XML_URI + '\u0000' + "base");
                    }
                }


                NamedNodeMap attributes = element.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr attr = (Attr)attributes.item(i);
                    if ("xml".equals(attr.getPrefix())) {
                        String nsURI = attr.getNamespaceURI();
                        String lname = attr.getLocalName();
                        String key = nsURI + '\u0000' + lname;

                        if (c14n11_ && "base".equals(lname)) {

                            Attr baseAttr = (Attr)toRenderXMLAttribs.get(key);

                            // join uri references: baseAttr + attrib
                            try {
                                if (baseAttr != attr) {
                                    URI base = new URI(baseAttr.getValue());
                                    URI r = new URI(attr.getValue());

                                    URI t = base.joinUriReference(r);

                                    baseAttr = element.getOwnerDocument().
                                            createAttributeNS(attr.getNamespaceURI(), attr.getLocalName());
                                    baseAttr.setValue(t.toString());
                                    baseAttr.setPrefix("xml");
                                }

                                toRenderXMLAttribs.put(key, baseAttr);
                            } catch (URIException e) {
                                throw new IOException(e.getMessage());
                            }


                        } else {
                            toRenderXMLAttribs.remove(key);
                        }
                    }
                }

                topOfStackAttrNodesInNodeSet_.putAll(toRenderXMLAttribs);
            }
        }


        for (Iterator attrAxisEntries = topOfStackAttrNodesInNodeSet_.entrySet().iterator();
             attrAxisEntries.hasNext();) {
            Map.Entry entry = (Map.Entry)attrAxisEntries.next();
            Attr attr = (Attr)entry.getValue();
            renderAttr(attr);
        }

        if (topOfStack.isInNodeSet) {
            writer_.write('>');
            outputAncestorStack_.push(topOfStack);
        }
    }

    private void renderTopOfStackEnd() throws IOException {
        Ancestor topOfStack = (Ancestor)ancestorStack_.peek();

        if (topOfStack.isInNodeSet) {
            writer_.write('<');
            writer_.write('/');
            writer_.write(topOfStack.element.getNodeName()); // qname
            writer_.write('>');
            outputAncestorStack_.pop();
        }
    }

}
