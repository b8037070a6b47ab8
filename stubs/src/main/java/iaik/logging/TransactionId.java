// Stand-in for the maker's logging library (not available): the id of a transaction that log lines carry.
package iaik.logging;

/**
 * Identifies a transaction in log lines.
 */
public class TransactionId {

  private final String id_;

  /**
   * @param id the id as it appears in log lines
   */
  public TransactionId(String id) {
    if (id == null) {
      throw new NullPointerException("Argument \"id\" must not be null.");
    }
    id_ = id;
  }

  public String toString() {
    return id_;
  }
}
