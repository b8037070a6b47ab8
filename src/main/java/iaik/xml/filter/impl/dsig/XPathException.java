/*
 * Checked exception for failures in creating or running XPath evaluators; it keeps its cause in
 * its own field, which getCause returns.
 */
package iaik.xml.filter.impl.dsig;

public class XPathException extends Exception {

    private static final long serialVersionUID = 3890477785685939438L;
    
    protected Throwable cause_;

    public XPathException() {
        super();
    }

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        // Reuses the cause's message, or null when the cause is null.
        super( cause != null ? cause.getMessage() : null);
        cause_ = cause;
    }

    public XPathException(String message, Throwable cause) {
        super(message);
        cause_ = cause;
    }

    /**
     * @see java.lang.Throwable#getCause()
     */
    public Throwable getCause() {
        return cause_;
    }
}
