// Stand-in for the maker's PKI library (not available): configured once with the trusted certificates,
// it hands out PKI modules for profiles.
package iaik.pki;

import iaik.logging.TransactionId;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The process-wide PKI factory.
 */
public class PKIFactory {

  private static final PKIFactory INSTANCE = new PKIFactory();

  private X509Certificate[] trustedCertificates_;

  private Set trustAnchors_;

  private PKIFactory() {
  }

  /**
   * @return the factory
   */
  public static PKIFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Configures the factory with the trusted certificates of the given configuration; a later call
   * replaces an earlier one.
   * @param configuration the configuration
   * @param tid transaction id (not used for log lines here)
   * @throws PKIException if the configuration names no trusted certificate or one cannot be read
   */
  public synchronized void configure(PKIConfiguration configuration, TransactionId tid)
      throws PKIException {
    if (configuration == null) {
      throw new NullPointerException("Argument \"configuration\" must not be null.");
    }
    X509Certificate[] trusted = configuration.getTrustedCertificates();
    if (trusted.length == 0) {
      throw new PKIException("The configuration names no trusted certificate.");
    }
    Set anchors = new HashSet();
    for (int i = 0; i < trusted.length; i++) {
      if (trusted[i] == null) {
        throw new PKIException("Trusted certificate " + i + " is null.");
      }
      trusted[i] = toJDKCertificate(trusted[i]);
      anchors.add(new TrustAnchor(trusted[i], null));
    }
    trustedCertificates_ = trusted;
    trustAnchors_ = Collections.unmodifiableSet(anchors);
  }

  /**
   * @param profile how the module validates
   * @return a PKI module validating with the configured trusted certificates and the given profile
   * @throws PKIException if the factory has not been configured
   */
  public synchronized PKIModule getPKIModule(PKIProfile profile) throws PKIException {
    if (profile == null) {
      throw new NullPointerException("Argument \"profile\" must not be null.");
    }
    if (trustAnchors_ == null) {
      throw new PKIException("The PKI factory has not been configured.");
    }
    return new PKIModule(trustedCertificates_, trustAnchors_, profile);
  }

  /**
   * Reads the certificate anew with the JDK's own certificate factory, so that path validation
   * works on JDK certificates whatever class the caller's certificate has.
   */
  static X509Certificate toJDKCertificate(X509Certificate certificate) throws PKIException {
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509", "SUN");
      return (X509Certificate) factory.generateCertificate(
          new ByteArrayInputStream(certificate.getEncoded()));
    } catch (CertificateException e) {
      throw new PKIException("Cannot read certificate " + certificate.getSubjectX500Principal()
          + ": " + e.getMessage(), e);
    } catch (java.security.NoSuchProviderException e) {
      throw new PKIException("The JDK's certificate factory is not available.", e);
    }
  }
}
