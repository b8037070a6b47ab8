// Stand-in for the maker's PKI library (not available): the outcome of a failed path validation, with
// the index of the failing certificate (0: target) and why.
package iaik.pki.pathvalidation;

import java.util.List;

public class ValidationResultInvalid extends ValidationResult {

  private final int index_;

  private final String failedReason_;

  public ValidationResultInvalid(List certificateChain, List revocationInfoList,
      int index, String failedReason) {
    super(certificateChain, revocationInfoList);
    index_ = index;
    failedReason_ = failedReason;
  }

  public int getIndex() {
    return index_;
  }

  public String getFailedReason() {
    return failedReason_;
  }
}
