// Stand-in for the maker's PKI library (not available): which sources a certificate was checked with.
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Collections;

/**
 * A certificate checked for revocation and the revocation sources used for it.
 */
public class RevocationInfo {

  private final X509Certificate certificate_;

  private final Collection revocationSources_;

  /**
   * @param certificate the certificate checked
   * @param revocationSources the RevocationSource objects used (empty if none was found)
   */
  public RevocationInfo(X509Certificate certificate, Collection revocationSources) {
    certificate_ = certificate;
    revocationSources_ = Collections.unmodifiableCollection(revocationSources);
  }

  /**
   * @return the certificate checked
   */
  public X509Certificate getCertificate() {
    return certificate_;
  }

  /**
   * @return the RevocationSource objects used for the certificate
   */
  public Collection getRevocationSources() {
    return revocationSources_;
  }
}
