// Stand-in for the maker's PKI library (not available): the process-wide PKI factory; configured with
// the trusted certificates (a later configuration replaces an earlier one), it hands out PKI modules.
package iaik.pki;

import iaik.logging.TransactionId;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.util.HashSet;
import java.util.Set;

public class PKIFactory {

  private static final PKIFactory INSTANCE = new PKIFactory();

  private X509Certificate[] trusted_;

  private Set trustAnchors_;

  public static PKIFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void configure(PKIConfiguration configuration, TransactionId tid)
      throws PKIException {
    java.security.cert.X509Certificate[] certs = configuration.getTrustedCertificates();
    if (certs.length == 0) throw new PKIException("The configuration names no trusted certificate.");
    try {
      trusted_ = Util.convertCertificateChain(certs);
    } catch (CertificateException e) {
      throw new PKIException("Cannot read a trusted certificate: " + e.getMessage(), e);
    }
    trustAnchors_ = new HashSet();
    for (int i = 0; i < trusted_.length; i++) trustAnchors_.add(new TrustAnchor(trusted_[i], null));
  }

  public synchronized PKIModule getPKIModule(PKIProfile profile) throws PKIException {
    if (trusted_ == null) throw new PKIException("The PKI factory has not been configured.");
    return new PKIModule(trusted_, trustAnchors_);
  }
}
