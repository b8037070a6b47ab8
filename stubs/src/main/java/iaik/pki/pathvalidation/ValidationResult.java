// Stand-in for the maker's PKI library (not available): the outcome of validating a certificate path,
// the path (iaik.x509.X509Certificate, target first, trusted certificate last) and the RevocationInfo
// of each certificate checked, in path order.
package iaik.pki.pathvalidation;

import java.util.List;

public class ValidationResult {

  private final List certificateChain_;

  private final List revocationInfoList_;

  public ValidationResult(List certificateChain, List revocationInfoList) {
    certificateChain_ = certificateChain;
    revocationInfoList_ = revocationInfoList;
  }

  public List getCertificateChain() {
    return certificateChain_;
  }

  public List getRevocationInfoList() {
    return revocationInfoList_;
  }
}
