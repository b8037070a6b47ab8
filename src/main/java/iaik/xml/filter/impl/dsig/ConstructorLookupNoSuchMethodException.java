/*
 * Unchecked wrapper for a NoSuchMethodException, thrown when an evaluator class lacks the
 * four-argument constructor that XPathEvaluator looks up.
 */
package iaik.xml.filter.impl.dsig;

@SuppressWarnings("serial")
final class ConstructorLookupNoSuchMethodException extends RuntimeException {
    private final NoSuchMethodException cause;

   ConstructorLookupNoSuchMethodException(NoSuchMethodException cause) {
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
