// Stand-in for the maker's logging library (not available): the id of a transaction that log lines carry.
package iaik.logging;

public class TransactionId {

  private final String id_;

  public TransactionId(String id) {
    id_ = id;
  }

  public String toString() {
    return id_;
  }
}
