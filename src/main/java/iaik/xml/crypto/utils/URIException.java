package iaik.xml.crypto.utils;

/**
 * Exception class for RFC 2396 related problems.
 */
public class URIException extends Exception {

  private static final long serialVersionUID = 5706041615908116853L;

  protected Throwable cause_;

  /**
   * Constructor with no detail message.
   * 
   */
  public URIException() {
    super();
  }

  /**
   * Constructor with the given detail message.
   * 
   * @param message the detail message.
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * Constructor with the given cause.
   * 
   * @param cause cause of this exception, may be null.
   */
  public URIException(Throwable cause) {
    super(cause != null ? cause.getMessage() : null);

    cause_ = cause;
  }

  /**
   * Creates new <code>URIException</code> with the given message and cause.
   * 
   * @param message the detail message
   * @param cause cause of this exception, may be null.
   */
  public URIException(String message, Throwable cause) {
    super(message);

    cause_ = cause;
  }

  /**
   * The cause of this exception.
   * 
   * @return The cause of this exception, may be null if none was specified.
   */
  public Throwable getCause() {
    return cause_;
  }

}
