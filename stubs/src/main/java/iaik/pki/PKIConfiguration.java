// Stand-in for the maker's PKI library (not available): the trusted certificates a caller configures.
package iaik.pki;

import java.security.cert.X509Certificate;

/**
 * What the PKI factory is configured with: the certificates trusted as anchors of certificate paths.
 */
public class PKIConfiguration {

  private final X509Certificate[] trustedCertificates_;

  public PKIConfiguration(X509Certificate[] trustedCertificates) {
    trustedCertificates_ = trustedCertificates.clone();
  }

  public X509Certificate[] getTrustedCertificates() {
    return trustedCertificates_;
  }
}
