package iaik.xml.filter.impl.dsig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Filters the subtree of a given node out of the input iterator.
 * 
 */
public class SubtreeSieve extends FilterIterator
{
 // The states in which the iterator can be.
  private static final short BEFORE_SUBTREE = -1;
  private static final short IN_SUBTREE     = 0;
  private static final short AFTER_SUBTREE  = 1;

 /**
  * The ancestry path of the current node, outermost ancestor at the bottom.
  */
  private Stack ancestorStack_ = new Stack ();

/**
 * A temporary Stack used to hold the tail end of a context node's
 * ancestry path until it is evaluated.
 */
  private Stack tempStack_ = new Stack ();

/**
 * The ancestors of the node in the inclusive set.
 */
  private Set ancestorSet_ = new HashSet ();

/**
 * The root of the subtree to be filtered out.
 */
  private Node extinct_;

/**
 * The current position relative to the filtered subtree.
 * 
 */
private short position_ = BEFORE_SUBTREE;

/**
 * Initializes from given Iterator.
 * 
 */
  public SubtreeSieve (Iterator iterator, Node extinct)
  {
    super (iterator);
    extinct_ = extinct;
  }

/**
 * Skip if the node lies in the subtree of the extinct node.
 * 
 */
  public boolean
    skip (Object obj)
  {
    // Input must be in document order, so the subtree's nodes arrive contiguously. Once it is
    // passed, no later node can lie in it and the ancestry work is skipped.
    if (position_ == AFTER_SUBTREE)
    {
      return false;
    }
    Node curNode = (Node) obj;
    tempStack_.push (curNode);
    Element commonAncestor = getParent (curNode);
    // Climb until reaching an ancestor already on the stack. That is the deepest ancestor shared
    // with the previous node, or null if none.
    while (commonAncestor != null && !ancestorSet_.contains (commonAncestor))
    {
      tempStack_.push (commonAncestor);
      commonAncestor = getParent (commonAncestor);
    }
    // Pop the previous node's branch below the common ancestor; a null common ancestor clears the
    // whole stack.
    while (!ancestorStack_.isEmpty () && ancestorStack_.peek () != commonAncestor)
    {
      ancestorSet_.remove (ancestorStack_.pop ());
    }
    while (!tempStack_.isEmpty ())
    {
      Node ancestor = (Node) tempStack_.pop ();
      ancestorStack_.push (ancestor);
      ancestorSet_.add (ancestor);
    }
    // curNode is itself on the stack, so the extinct node is skipped together with its descendants
    // and attributes.
    if (ancestorSet_.contains (extinct_))
    {
      position_ = IN_SUBTREE;
      return true;
    }
    // else
    if (position_ == IN_SUBTREE)
    {
      // This is the first node seen after leaving the subtree; every later call returns at the
      // first check.
      position_ = AFTER_SUBTREE;
    }
    return false;
  }

/**
 * Get the parent of a node.
 * 
 */
  private Element getParent (Node node)
  {
    // Attributes have no DOM parent, so their owner element stands in. A non-element parent such
    // as the document ends the chain with null.
    if (node.getNodeType () == Node.ATTRIBUTE_NODE)
    {
      return ((Attr) node).getOwnerElement ();
    }
    // else
    Node parent = node.getParentNode ();
    if (parent == null)
    {
      return null;
    }
    // else
    return parent.getNodeType () == Node.ELEMENT_NODE ?
                                                      (Element) parent :
                                                      null;
  }
}
