// Stand-in for the maker's PKI library (not available): how a PKI module validates (revocation, CRLs).
package iaik.pki;

import java.security.cert.X509CRL;

/**
 * How certificates are validated: whether revocation is checked, and with which CRLs.
 */
public class PKIProfile {

  private final boolean revocationChecking_;

  private final X509CRL[] crls_;

  /**
   * @param revocationChecking whether the certificates of a path are checked against CRLs
   * @param crls CRLs to check against, besides those handed to a validation; may be <code>null</code>
   */
  public PKIProfile(boolean revocationChecking, X509CRL[] crls) {
    revocationChecking_ = revocationChecking;
    crls_ = (crls != null) ? crls.clone() : new X509CRL[0];
  }

  /**
   * @return whether the certificates of a path are checked against CRLs
   */
  public boolean isRevocationChecking() {
    return revocationChecking_;
  }

  /**
   * @return the CRLs of this profile (empty if none)
   */
  public X509CRL[] getCRLs() {
    return crls_.clone();
  }
}
