/*
 * Bridges DOM node collections and java.util collections, and supplies empty and single-element
 * versions of NodeList, NodeIterator and Iterator. nodeList(List) and nodeIterator(List) wrap the
 * given list without copying it, while nodeList(NodeIterator) and nodeList(Iterator) drain their
 * source into a new ArrayList first. The NodeIterator classes do no filtering: getFilter returns
 * null and getWhatToShow reports SHOW_ALL. Every Iterator here throws
 * UnsupportedOperationException from remove, except SingletonIterator, whose remove just drops its
 * one element.
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public abstract class Nodes {

  /**
   * An empty <tt>NodeIterator</tt>.
   */
  public static NodeIterator EMPTY_NODE_ITERATOR =
      /* */ new EmptyNodeIterator();
  /**
   * These shared instances have no fields, so one object can serve every caller.
   */
  public static NodeList EMPTY_NODE_LIST = new EmptyNodeList();
  public static Iterator EMPTY_ITERATOR = new EmptyIterator();

  /**
   * nextNode returns the node once and then null; previousNode after that hands the same node back
   * again.
   */
  public static NodeIterator singletonNodeIterator(Node node) {
    return new SingletonNodeIterator(node);
  }

  public static Iterator singletonIterator(Object object) {
    return new SingletonIterator(object);
  }

  /**
   * Creates a <tt>NodeIterator</tt> for a <tt>NodeList</tt>.
   *
   * @param nodeList the <tt>NodeList</tt> to iterate over
   * @return the <tt>NodeIterator</tt> instance
   */
  public static NodeIterator nodeIterator(NodeList nodeList) {
    return new NodeListNodeIterator(nodeList);
  }

  /**
   * The list is wrapped by reference, so elements added or removed later are seen by the iterator.
   */
  public static NodeIterator nodeIterator(List nodes) {
    return nodeIterator(nodeList(nodes));
  }

  public static NodeList singletonNodeList(Node node) {
    return new SingletonNodeList(node);
  }

  /**
   * Reads until the first null from nextNode, so the source iterator is left exhausted; later
   * calls on it return null.
   */
  public static NodeList nodeList(NodeIterator nodeIterator) {
    ArrayList nodeList = new ArrayList();
    Node nextNode;
    while ((nextNode = nodeIterator.nextNode()) != null) {
      nodeList.add(nextNode);
    }
    return nodeList(nodeList);
  }

  public static NodeList nodeList(Iterator iterator) {
    ArrayList nodeList = new ArrayList();
    while (iterator.hasNext()) {
      // Each element must be a Node; any other object makes this cast throw ClassCastException
      // partway through, after earlier elements were already consumed.
      Node node = (Node) iterator.next();
      nodeList.add(node);
    }
    return nodeList(nodeList);
  }

  public static NodeList nodeList(List nodes) {
    return new ListNodeList(nodes);
  }

  /**
   * Gets an <tt>Iterator</tt> of the <tt>NodeList</tt> contents.
   * <p>If NodeList is modified during iteration an unpredictable error may occur.</p>
   *
   * @param nl the <tt>NodeList</tt> to iterate over
   * @return the <tt>Iterator</tt> instance
   */
  public static Iterator iterator(NodeList nl) {
    if (nl == null)
      throw new NullPointerException("Argument 'nl' can not be null.");
    return new NodeListIterator(nl);
  }

  /**
   * Gets an <tt>Iterator</tt> of the <tt>NodeIterator</tt> contents.
   *
   * @param ni the <tt>NodeIterator</tt> to iterate over
   * @return the <tt>Iterator</tt> instance
   */
  public static Iterator iterator(NodeIterator ni) {
    if (ni == null)
      throw new NullPointerException("Argument 'ni' can not be null.");
    return new NodeIteratorIterator(ni);
  }

  /**
   * Keeps one node read ahead in next_, because a NodeIterator signals its end only by returning
   * null; that null ends the iteration.
   */
  private static class NodeIteratorIterator implements Iterator {

    protected NodeIterator ni_;
    protected Node next_;
    protected boolean isInitialized_ = false;

    public NodeIteratorIterator(NodeIterator ni) {
      ni_ = ni;
    }

    public boolean hasNext() {
      // Nothing is read from the NodeIterator until hasNext or next is first called.
      if (!isInitialized_) {
        next_ = ni_.nextNode();
        isInitialized_ = true;
      }
      return next_ != null;
    }

    public Object next() {
      if (hasNext()) {
        Node n = next_;
        // Reading the following node now lets hasNext answer from next_ without advancing the
        // source again.
        next_ = ni_.nextNode();
        return n;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  private static class NodeListIterator implements Iterator {

    protected NodeList nl_;
    protected int cursor_;

    public NodeListIterator(NodeList nl) {
      nl_ = nl;
      cursor_ = 0;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      // The length is read on every call, so changes to a live NodeList change how far the
      // iteration runs.
      return cursor_ < nl_.getLength();
    }

    public Object next() {
      if (cursor_ < nl_.getLength()) {
        return nl_.item(cursor_++);
      } else {
        throw new NoSuchElementException();
      }
    }

  }

  private static class ListNodeList implements NodeList {

    protected List nodes_;

    public ListNodeList(List nodes) {
      nodes_ = nodes;
    }

    /**
     * Indexes outside 0 to size minus one give null, as NodeList.item does, instead of an
     * IndexOutOfBoundsException from the list.
     */
    public Node item(int i) {
      if (i >= 0 && i < nodes_.size()) {
        return (Node) nodes_.get(i);
      } else {
        return null;
      }
    }

    public int getLength() {
      return nodes_.size();
    }

  }

  private static class SingletonNodeIterator implements
      /* */NodeIterator {

    /**
     * 0 means before the node and 1 means after it. For example, nextNode returns the node and
     * sets 1, a second nextNode returns null, and previousNode returns the node and sets 0 again.
     */
    protected int cursor_ = 0;
    protected Node node_;

    public SingletonNodeIterator(Node node) {
      node_ = node;
    }

    public void detach() {
      // Nothing to clean.
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return node_;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public Node nextNode() throws DOMException {
      switch (cursor_) {
      case -1:
        cursor_++;
        return null;
      case 0:
        // cursor_ before first
        cursor_++; // cursor_ at first
        return node_;
      default:
        return null;
      }
    }

    public Node previousNode() throws DOMException {
      switch (cursor_) {
      case 0:
        // cursor_ before first
        return null;
      case 1:
        // cursor_ after first
        cursor_--; // cursor_ before first
        return node_;
      default:
        return null;
      }
    }

  }

  private static class NodeListNodeIterator implements
      /* */NodeIterator {

    protected NodeList nodeList_;
    /**
     * Cleared by detach; from then on getRoot, nextNode and previousNode throw DOMException
     * INVALID_STATE_ERR.
     */
    protected boolean valid_ = true;
    /**
     * Index of the node the next call to nextNode returns; it sits between nodes, starting at 0.
     */
    protected int curPosition;

    public NodeListNodeIterator(NodeList nodeList) {
      nodeList_ = nodeList;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public void detach() {
      valid_ = false;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public Node getRoot() {
      if (!valid_ || nodeList_ == null)
        throw new DOMException(DOMException.INVALID_STATE_ERR,
            "INVALID_STATE_ERR"); //$NON-NLS-1$

      // The first list item is reported as the root; for an empty list item(0) yields null.
      return nodeList_.item(0);
    }

    public Node nextNode() throws DOMException {
      if (!valid_ || nodeList_ == null)
        throw new DOMException(DOMException.INVALID_STATE_ERR,
            "INVALID_STATE_ERR"); //$NON-NLS-1$

      if (curPosition < nodeList_.getLength())
        // fetch the current, then increment
        return nodeList_.item(curPosition++);
      else
        // past end of list
        return null;
    }

    public Node previousNode() throws DOMException {
      if (!valid_ || nodeList_ == null)
        throw new DOMException(DOMException.INVALID_STATE_ERR,
            "INVALID_STATE_ERR"); //$NON-NLS-1$

      // Example: after two nextNode calls curPosition is 2, so previousNode returns item 1 and
      // leaves 1, and a following nextNode returns item 1 again.
      if (curPosition > 0)
        //decrement, then fetch top indexed item
        return nodeList_.item(--curPosition);
      else
        return null;
    }

    public NodeFilter getFilter() {
      return null;
    }

  }

  private static class EmptyNodeIterator implements
      /* */NodeIterator {

    public void detach() {
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return null;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public Node nextNode() throws DOMException {
      return null;
    }

    public Node previousNode() throws DOMException {
      return null;
    }

  }

  private static class EmptyNodeList implements NodeList {

    public int getLength() {
      return 0;
    }

    public Node item(int index) {
      return null;
    }

  }

  private static class SingletonNodeList implements NodeList {

    protected Node node_;

    public SingletonNodeList(Node node) {
      node_ = node;
    }

    public int getLength() {
      // The length is 1 even when the wrapped node is null, in which case item(0) returns null.
      return 1;
    }

    public Node item(int index) {
      return index == 0 ? node_ : null;
    }

  }

  private static class EmptyIterator implements Iterator {

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }

  }

  /**
   * A null object makes the iterator empty from the start, because hasNext tests object_ for null.
   */
  private static class SingletonIterator implements Iterator {

    private Object object_;

    protected SingletonIterator(Object object) {
      object_ = object;
    }

    public boolean hasNext() {
      return object_ != null;
    }

    public Object next() {
      Object o = object_;
      // Clearing the element here makes hasNext false afterwards; a further next returns null
      // instead of throwing NoSuchElementException.
      remove();
      return o;
    }

    public void remove() {
      object_ = null;
    }

  }

}
