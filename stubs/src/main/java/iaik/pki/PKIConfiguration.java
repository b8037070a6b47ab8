// Stand-in for the maker's PKI library (not available): what a caller configures the PKI factory with,
// the certificates trusted as anchors of certificate paths.
package iaik.pki;

import java.security.cert.X509Certificate;

public class PKIConfiguration {

  private final X509Certificate[] trustedCertificates_;

  public PKIConfiguration(X509Certificate[] trustedCertificates) {
    trustedCertificates_ = trustedCertificates.clone();
  }

  public X509Certificate[] getTrustedCertificates() {
    return trustedCertificates_;
  }
}
