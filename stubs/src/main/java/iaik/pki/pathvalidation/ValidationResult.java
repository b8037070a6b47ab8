// Stand-in for the maker's PKI library (not available): the outcome of validating a certificate path.
package iaik.pki.pathvalidation;

import java.util.Collections;
import java.util.List;

/**
 * A validated certificate path and the revocation information used for it.
 */
public class ValidationResult {

  private final List certificateChain_;

  private final List revocationInfoList_;

  /**
   * @param certificateChain the path, target certificate first, trusted certificate last
   * @param revocationInfoList one RevocationInfo for each certificate checked for revocation
   */
  public ValidationResult(List certificateChain, List revocationInfoList) {
    certificateChain_ = Collections.unmodifiableList(certificateChain);
    revocationInfoList_ = Collections.unmodifiableList(revocationInfoList);
  }

  /**
   * @return the path (iaik.x509.X509Certificate), target certificate first
   */
  public List getCertificateChain() {
    return certificateChain_;
  }

  /**
   * @return the revocation information (RevocationInfo), in path order; empty if revocation was
   *         not checked
   */
  public List getRevocationInfoList() {
    return revocationInfoList_;
  }
}
