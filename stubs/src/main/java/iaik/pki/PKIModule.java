// Stand-in for the maker's PKI library (not available): validates a certificate offline with the JDK's
// PKIX CertPathValidator, the configured trusted certificates and the CRLs handed in.
package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Validates certificates: builds the path from the certificate to a trusted one (issuer by name
 * and signature, among the certificates handed in and the trusted ones), validates it with PKIX at
 * the validation date (PKIX's own revocation checking off), checks each certificate but the trusted
 * one against the CRLs handed in that its issuer signed (revoked if listed on or before the
 * validation date), and reports key usage apart: where present, digitalSignature or nonRepudiation
 * for the target, keyCertSign for the others.
 */
public class PKIModule {

  private final X509Certificate[] trusted_;

  private final Set trustAnchors_;

  PKIModule(X509Certificate[] trusted, Set trustAnchors) {
    trusted_ = trusted;
    trustAnchors_ = trustAnchors;
  }

  /** Validates the certificate with no further certificates or CRLs than those given. */
  public PKIResult validateCertificate(Date validationDate, X509Certificate certificate,
      X509Certificate[] certificates, X509CRL[] crls, TransactionId tid) throws PKIException {
    return validateCertificate(validationDate, certificate, certificates, crls, null, false, null, tid);
  }

  /**
   * Validates the certificate as the class comment says. The key usage, required revocation
   * information and extended key usage arguments are not applied (callers pass null, false, null).
   */
  public PKIResult validateCertificate(Date validationDate, X509Certificate certificate,
      X509Certificate[] certificates, X509CRL[] crls, boolean[] keyUsage,
      boolean requireRevocationInfo, String[] extendedKeyUsage, TransactionId tid)
      throws PKIException {
    List pool = new ArrayList(Arrays.asList(trusted_));
    if (certificates != null) pool.addAll(Arrays.asList(certificates));
    List chain = new ArrayList();
    X509Certificate cert = certificate;
    while (cert != null && !chain.contains(cert)) {
      chain.add(cert);
      if (Arrays.asList(trusted_).contains(cert)) break;
      cert = issuer(cert, pool);
    }
    int n = chain.size();
    X509Certificate target = (X509Certificate) chain.get(0);
    boolean keyUsageValid = usage(target, 0) || usage(target, 1);
    for (int i = 1; i < n; i++) keyUsageValid &= usage((X509Certificate) chain.get(i), 5);
    X509Certificate last = (X509Certificate) chain.get(n - 1);
    if (!Arrays.asList(trusted_).contains(last)) {
      return new PKIResult(false, keyUsageValid, new ConstructionResult(0),
          new ValidationResultInvalid(chain, new ArrayList(), n - 1, "No trusted certificate for issuer \""
              + last.getIssuerX500Principal() + "\" of \"" + last.getSubjectX500Principal() + "\"."));
    }
    List infos = new ArrayList();
    int failIndex = -1;
    String reason = null;
    for (int i = 0; i < n - 1; i++) {
      cert = (X509Certificate) chain.get(i);
      List sources = new ArrayList();
      for (int j = 0; crls != null && j < crls.length; j++) {
        try {
          if (!crls[j].getIssuerX500Principal().equals(cert.getIssuerX500Principal())) continue;
          crls[j].verify(((X509Certificate) chain.get(i + 1)).getPublicKey());
        } catch (GeneralSecurityException e) {
          continue;
        }
        sources.add(new CRLRevocationSource(crls[j]));
        X509CRLEntry entry = crls[j].getRevokedCertificate(cert);
        if (entry != null && !entry.getRevocationDate().after(validationDate) && failIndex < 0) {
          failIndex = i;
          reason = "Certificate \"" + cert.getSubjectX500Principal() + "\" revoked on "
              + entry.getRevocationDate() + ".";
        }
      }
      infos.add(new RevocationInfo(cert, sources));
    }
    try {
      if (n == 1) {
        last.checkValidity(validationDate);
      } else {
        PKIXParameters parameters = new PKIXParameters(trustAnchors_);
        parameters.setRevocationEnabled(false);
        parameters.setDate(validationDate);
        CertPathValidator.getInstance("PKIX").validate(
            CertificateFactory.getInstance("X.509", "SUN").generateCertPath(chain.subList(0, n - 1)),
            parameters);
      }
    } catch (CertPathValidatorException e) {
      failIndex = Math.max(e.getIndex(), 0);
      reason = e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : "");
    } catch (CertificateExpiredException | CertificateNotYetValidException e) {
      failIndex = 0;
      reason = e.getMessage();
    } catch (GeneralSecurityException e) {
      throw new PKIException("PKIX validation could not be carried out: " + e.getMessage(), e);
    }
    return new PKIResult(failIndex < 0, keyUsageValid, new ConstructionResult(1), failIndex < 0
        ? new ValidationResult(chain, infos) : new ValidationResultInvalid(chain, infos, failIndex, reason));
  }

  private static X509Certificate issuer(X509Certificate cert, List pool) {
    for (int i = 0; i < pool.size(); i++) {
      X509Certificate candidate = (X509Certificate) pool.get(i);
      if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        try {
          cert.verify(candidate.getPublicKey());
          return candidate;
        } catch (GeneralSecurityException e) {
          // not signed with this candidate's key
        }
      }
    }
    return null;
  }

  /** Whether the certificate has the key usage bit, or no KeyUsage extension. */
  private static boolean usage(X509Certificate cert, int bit) {
    boolean[] bits = cert.getKeyUsage();
    return bits == null || bits.length > bit && bits[bit];
  }
}
