// Stand-in for the maker's PKI library (not available): the outcome of a failed path validation.
package iaik.pki.pathvalidation;

import java.util.List;

/**
 * A certificate path that is not valid: which certificate failed, and why.
 */
public class ValidationResultInvalid extends ValidationResult {

  private final int index_;

  private final String failedReason_;

  /**
   * @param certificateChain the path as far as it was built, target certificate first
   * @param revocationInfoList the revocation information gathered
   * @param index index of the failing certificate in the path (0: target certificate)
   * @param failedReason why it failed
   */
  public ValidationResultInvalid(List certificateChain, List revocationInfoList,
      int index, String failedReason) {
    super(certificateChain, revocationInfoList);
    index_ = index;
    failedReason_ = failedReason;
  }

  /**
   * @return index of the failing certificate in the path (0: target certificate)
   */
  public int getIndex() {
    return index_;
  }

  /**
   * @return why the path is not valid
   */
  public String getFailedReason() {
    return failedReason_;
  }
}
