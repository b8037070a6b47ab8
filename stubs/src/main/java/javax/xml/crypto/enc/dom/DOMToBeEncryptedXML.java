/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * DOM nodes to be encrypted into an EncryptedData, either one element (Type Element) or a run of
 * sibling nodes such as an element's content (Type Content).
 */
package javax.xml.crypto.enc.dom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.enc.ToBeEncrypted;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMToBeEncryptedXML extends ToBeEncrypted {

  private static final String ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";
  private static final String CONTENT = "http://www.w3.org/2001/04/xmlenc#Content";

  private final NodeList nodes_;
  private final CanonicalizationMethod c14n_;

  /**
   * The element to encrypt, serialized directly if c14n is null, else canonicalized with it.
   */
  public DOMToBeEncryptedXML(Node element, CanonicalizationMethod c14n) {
    super(ELEMENT, null, null);
    if (element == null) {
      throw new NullPointerException("Argument 'element' must not be null.");
    }
    List list = new ArrayList();
    list.add(element);
    nodes_ = new FixedNodeList(list);
    c14n_ = c14n;
  }

  /**
   * Content to encrypt: sibling nodes, e.g. an element's getChildNodes(). The nodes are copied, so
   * a live list's later changes do not show.
   */
  public DOMToBeEncryptedXML(NodeList content, CanonicalizationMethod c14n) {
    super(CONTENT, null, null);
    if (content == null) {
      throw new NullPointerException("Argument 'content' must not be null.");
    }
    List list = new ArrayList();
    for (int i = 0; i < content.getLength(); i++) {
      list.add(content.item(i));
    }
    nodes_ = new FixedNodeList(list);
    c14n_ = c14n;
  }

  public NodeList getNodeList() {
    return nodes_;
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return c14n_;
  }

  private static final class FixedNodeList implements NodeList {
    private final List nodes_;

    FixedNodeList(List nodes) {
      nodes_ = nodes;
    }

    public Node item(int index) {
      return index >= 0 && index < nodes_.size() ? (Node) nodes_.get(index) : null;
    }

    public int getLength() {
      return nodes_.size();
    }
  }
}
