// Stand-in for the maker's PKI library (not available): the trusted certificates a caller configures.
package iaik.pki;

import java.security.cert.X509Certificate;

/**
 * What the PKI factory is configured with: the trusted (root) certificates.
 */
public class PKIConfiguration {

  private final X509Certificate[] trustedCertificates_;

  /**
   * @param trustedCertificates the certificates trusted as anchors of certificate paths
   */
  public PKIConfiguration(X509Certificate[] trustedCertificates) {
    if (trustedCertificates == null) {
      throw new NullPointerException("Argument \"trustedCertificates\" must not be null.");
    }
    trustedCertificates_ = trustedCertificates.clone();
  }

  /**
   * @return the trusted certificates
   */
  public X509Certificate[] getTrustedCertificates() {
    return trustedCertificates_.clone();
  }
}
