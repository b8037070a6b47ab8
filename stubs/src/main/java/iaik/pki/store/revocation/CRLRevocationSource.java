// Stand-in for the maker's PKI library (not available): a CRL used to check a certificate.
package iaik.pki.store.revocation;

import java.security.cert.X509CRL;

/**
 * Revocation information from a CRL.
 */
public class CRLRevocationSource implements RevocationSource {

  private final X509CRL crl_;

  public CRLRevocationSource(X509CRL crl) {
    if (crl == null) {
      throw new NullPointerException("Argument \"crl\" must not be null.");
    }
    crl_ = crl;
  }

  /**
   * @return the CRL
   */
  public X509CRL getCRL() {
    return crl_;
  }
}
