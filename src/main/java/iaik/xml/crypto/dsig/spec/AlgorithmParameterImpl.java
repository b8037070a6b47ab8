package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Base class for the DOM representation of algorithm parameters.
 *
 */
public abstract class AlgorithmParameterImpl extends DOMStructure {

  /**
   * Default constructor.
   */
  protected AlgorithmParameterImpl() {
    // Used for parameters built from values rather than parsed from an existing node.
    super();
  }

  /**
   * Creates the parameter structure from the given node.
   *
   * @param node
   */
  protected AlgorithmParameterImpl(Node node) {
    // Keeps the node so the subclass constructor can unmarshal its content from it.
    super(node);
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#setParentStructure(DOMStructure)
   */
  public void setParentStructure(DOMStructure parent) throws MarshalException
  {
    super.setParentStructure(parent);
  }

}
