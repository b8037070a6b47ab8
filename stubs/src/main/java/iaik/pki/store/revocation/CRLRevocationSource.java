// Stand-in for the maker's PKI library (not available): a CRL used to check a certificate.
package iaik.pki.store.revocation;

import iaik.x509.X509CRL;

public class CRLRevocationSource implements RevocationSource {

  private final X509CRL crl_;

  public CRLRevocationSource(X509CRL crl) {
    crl_ = crl;
  }

  public X509CRL getCRL() {
    return crl_;
  }
}
