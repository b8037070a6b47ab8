// Stand-in for the maker's PKI library (not available): a certificate checked for revocation and the
// RevocationSource objects used for it (empty if none).
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.Collection;

public class RevocationInfo {

  private final X509Certificate certificate_;

  private final Collection revocationSources_;

  public RevocationInfo(X509Certificate certificate, Collection revocationSources) {
    certificate_ = certificate;
    revocationSources_ = revocationSources;
  }

  public X509Certificate getCertificate() {
    return certificate_;
  }

  public Collection getRevocationSources() {
    return revocationSources_;
  }
}
