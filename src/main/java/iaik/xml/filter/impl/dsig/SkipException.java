package iaik.xml.filter.impl.dsig;

/**
 * Signals that a node should be skipped.
 * 
 */
public class
  SkipException
  extends RuntimeException
{
  // For Serialization
  private static final long serialVersionUID = 712944684878343143L;

  // The cause under wraps.
  protected Throwable       cause_;

  /**
   * Constructs a SkipException.
   * 
   */
  public SkipException ()
  {
  }

  /**
   * Constructs a SkipException.
   * 
   */
  public SkipException (String message)
  {
    super (message);
  }

  /**
   * Constructs a SkipException from the cause.
   * 
   */
  public SkipException (Throwable cause)
  {
    // The message is taken from the cause; a null cause gives a null message.
    super (cause == null ? null : cause.getMessage ());
    cause_ = cause;
  }

  /**
   * Constructs a SkipException from the message with a cause included.
   * 
   */
  public SkipException (String message, Throwable cause)
  {
    super (message);
    cause_ = cause;
  }

  /**
   * Fetches the cause embedded in the SkipException.
   * 
   */
  public Throwable getCause ()
  {
    // Returns cause_ rather than the Throwable cause, so only the last two constructors can make
    // this non-null.
    return cause_;
  }
}
