package iaik.xml.crypto.utils;

/**
 * Unchecked exception for failures in {@link DOMUtils} where no checked exception can be
 * thrown, e.g. inside a resource resolver called by the parser.
 */
public class DOMUtilsRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor with the given detail message.
   *
   * @param message the detail message.
   */
  public DOMUtilsRuntimeException(String message) {
    super(message);
  }

}
