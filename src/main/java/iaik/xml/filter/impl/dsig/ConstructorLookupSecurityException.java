/*
 * Unchecked wrapper for a SecurityException raised while XPathEvaluator looks up an evaluator
 * constructor; getCause returns that exception.
 */
package iaik.xml.filter.impl.dsig;

@SuppressWarnings("serial")
final class ConstructorLookupSecurityException extends RuntimeException {
    private final SecurityException cause;

   ConstructorLookupSecurityException(SecurityException cause) {
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
