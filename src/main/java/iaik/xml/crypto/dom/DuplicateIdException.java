package iaik.xml.crypto.dom;

import javax.xml.crypto.MarshalException;

/**
 * This exception indicates that a value of an attribute of type xs:ID
 * has occurred twice.
 */
public class DuplicateIdException extends MarshalException {

  /**
   * A fixed serialVersionUID keeps the serialized form compatible across builds.
   */
  private static final long serialVersionUID = -3602377891143928002L;

  /**
   * Constructs a DuplicateIdException for the two structures whose <code>ID</code>
   * type attributes have the same value.
   *
   * @param previous the structure unmarshalled first with this id
   * @param domStructure the structure whose id occurred again
   */
  DuplicateIdException(DOMStructure previous, DOMStructure domStructure) {
    // Neither structure nor the duplicated ID value appears in the message.
    super("Duplicate value of attribute with type xs:ID. " +
      "The check only considers elements actually unmarshalled.");
  }
}
