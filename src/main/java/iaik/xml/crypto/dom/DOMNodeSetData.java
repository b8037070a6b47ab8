package iaik.xml.crypto.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * This class represents a NodeSetData backed by an
 * <code>Iterator</code> of DOM nodes.
 */
public class DOMNodeSetData implements NodeSetData {


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  I N S T A N C E   P R I V A T E   V A R I A B L E S
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Iterator over all nodes in this node set.
   */
  protected Iterator iterator_;


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  C O N S T R U C T O R
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Constructs a DOMNodeSetData with the specified <code>Iterator</code>
   * of <code>Node</code>s.
   *
   * @param iterator the <code>Iterator</code> of <code>Node</code>s
   *
   * @exception NullPointerException if <code>iterator</code>
   * is <code>null</code>
   */
  public DOMNodeSetData(Iterator iterator)
  {
    if (iterator == null) throw new NullPointerException("Argument 'iterator' can not be null.");
    iterator_ = iterator;
  }



  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  NodeSetData METHOD OVERWRITES
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


  /* (non-Javadoc)
   * @see javax.xml.crypto.NodeSetData#iterator()
   */
  public Iterator iterator()
  {
    // The same iterator is returned on every call, so the node set can be traversed only once. A
    // second call continues from where the first stopped.
    return iterator_;
  }


}
