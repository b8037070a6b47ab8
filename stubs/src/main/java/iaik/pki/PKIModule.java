// Stand-in for the maker's PKI library (not available): validates a certificate offline with the JDK's
// PKIX CertPathValidator, the configured trusted certificates and the CRLs of the profile and the call.
package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.RevocationInfo;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Validates certificates. Steps:
 * <ol>
 * <li>Path building: from the certificate, repeatedly the issuer is looked for among the certificates
 * handed in and the trusted ones (subject equal to the issuer name, and its key verifies the
 * signature), until a trusted certificate is reached. None reached: not valid, 0 chains.</li>
 * <li>Path validation with the JDK's PKIX CertPathValidator at the validation date, the trusted
 * certificates as trust anchors, PKIX's own revocation checking off. A trusted certificate validated
 * by itself is only checked for its validity period.</li>
 * <li>If the profile turns revocation checking on: each certificate of the path except the trusted
 * one is checked against the CRLs of the profile and of the call whose issuer equals the certificate's
 * issuer and whose signature verifies with the issuer's key (of the path). It is revoked if such a CRL
 * lists it with a revocation date not after the validation date.</li>
 * <li>Key usage, reported apart from validity: a certificate without a KeyUsage extension passes; the
 * target certificate must have one of the required bits (by default digitalSignature or
 * nonRepudiation), each further certificate of the path keyCertSign.</li>
 * </ol>
 */
public class PKIModule {

  /** digitalSignature, nonRepudiation (java.security.cert.X509Certificate.getKeyUsage() order). */
  private static final boolean[] SIGNATURE_KEY_USAGE = { true, true };

  /** keyCertSign. */
  private static final boolean[] CA_KEY_USAGE = { false, false, false, false, false, true };

  private static final String ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0";

  private final X509Certificate[] trustedCertificates_;

  private final Set trustAnchors_;

  private final PKIProfile profile_;

  PKIModule(X509Certificate[] trustedCertificates, Set trustAnchors, PKIProfile profile) {
    trustedCertificates_ = trustedCertificates;
    trustAnchors_ = trustAnchors;
    profile_ = profile;
  }

  /**
   * Validates a certificate for use in signatures; no certificate needs to come with CRLs.
   * @see #validateCertificate(Date, X509Certificate, X509Certificate[], X509CRL[], boolean[], boolean, String[], TransactionId)
   */
  public PKIResult validateCertificate(Date validationDate, X509Certificate certificate,
      X509Certificate[] certificates, X509CRL[] crls, TransactionId tid) throws PKIException {
    return validateCertificate(validationDate, certificate, certificates, crls, null, false, null,
        tid);
  }

  /**
   * Validates a certificate.
   * @param validationDate the date at which the certificate shall be valid
   * @param certificate the certificate to validate
   * @param certificates further certificates to build the path with; may be <code>null</code>
   * @param crls CRLs to check revocation with, besides the profile's; may be <code>null</code>
   * @param keyUsage key usage bits (getKeyUsage() order) of which the certificate must have one;
   *        <code>null</code> for digitalSignature or nonRepudiation
   * @param requireRevocationInfo with revocation checking on, whether a certificate for which no
   *        CRL is found makes the path invalid
   * @param extendedKeyUsage extended key usage OIDs of which the certificate must have one, if it
   *        has the extension; <code>null</code> for no requirement
   * @param tid transaction id (not used for log lines here)
   * @return the result
   * @throws PKIException if a certificate or CRL cannot be read or the JDK's PKIX service fails
   */
  public PKIResult validateCertificate(Date validationDate, X509Certificate certificate,
      X509Certificate[] certificates, X509CRL[] crls, boolean[] keyUsage,
      boolean requireRevocationInfo, String[] extendedKeyUsage, TransactionId tid)
      throws PKIException {
    if (validationDate == null) {
      throw new NullPointerException("Argument \"validationDate\" must not be null.");
    }
    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    X509Certificate target = PKIFactory.toJDKCertificate(certificate);
    List pool = new ArrayList();
    if (certificates != null) {
      for (int i = 0; i < certificates.length; i++) {
        if (certificates[i] != null) {
          pool.add(PKIFactory.toJDKCertificate(certificates[i]));
        }
      }
    }
    pool.addAll(Arrays.asList(trustedCertificates_));

    // path building
    List chain = new ArrayList();
    chain.add(target);
    boolean anchored = isTrusted(target);
    while (!anchored) {
      X509Certificate issuer = findIssuer((X509Certificate) chain.get(chain.size() - 1), pool, chain);
      if (issuer == null) {
        break;
      }
      chain.add(issuer);
      anchored = isTrusted(issuer);
    }
    List resultChain = new ArrayList(chain.size());
    resultChain.add(toResultCertificate(certificate));
    for (int i = 1; i < chain.size(); i++) {
      resultChain.add(toResultCertificate((X509Certificate) chain.get(i)));
    }

    // key usage
    boolean keyUsageValid = hasKeyUsage(target,
        (keyUsage != null) ? keyUsage : SIGNATURE_KEY_USAGE)
        && hasExtendedKeyUsage(target, extendedKeyUsage);
    for (int i = 1; i < chain.size(); i++) {
      keyUsageValid &= hasKeyUsage((X509Certificate) chain.get(i), CA_KEY_USAGE);
    }

    if (!anchored) {
      X509Certificate last = (X509Certificate) chain.get(chain.size() - 1);
      ValidationResult result = new ValidationResultInvalid(resultChain, Collections.EMPTY_LIST,
          chain.size() - 1, "No trusted certificate found for issuer \""
          + last.getIssuerX500Principal() + "\" of certificate \""
          + last.getSubjectX500Principal() + "\".");
      return new PKIResult(false, keyUsageValid, new ConstructionResult(0), result);
    }

    // revocation
    List revocationInfos = new ArrayList();
    int failIndex = -1;
    String failedReason = null;
    if (profile_.isRevocationChecking()) {
      X509CRL[] profileCrls = profile_.getCRLs();
      List allCrls = new ArrayList(Arrays.asList(profileCrls));
      if (crls != null) {
        allCrls.addAll(Arrays.asList(crls));
      }
      for (int i = 0; i < chain.size() - 1; i++) {
        X509Certificate cert = (X509Certificate) chain.get(i);
        PublicKey issuerKey = ((X509Certificate) chain.get(i + 1)).getPublicKey();
        List sources = new ArrayList();
        for (int j = 0; j < allCrls.size(); j++) {
          X509CRL given = (X509CRL) allCrls.get(j);
          if (given == null) {
            continue;
          }
          X509CRL crl = toJDKCRL(given);
          if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())
              || !verifies(crl, issuerKey)) {
            continue;
          }
          sources.add(new CRLRevocationSource(given));
          X509CRLEntry entry = crl.getRevokedCertificate(cert);
          if ((entry != null) && !entry.getRevocationDate().after(validationDate)
              && (failIndex < 0)) {
            failIndex = i;
            failedReason = "Certificate \"" + cert.getSubjectX500Principal() + "\" revoked on "
                + entry.getRevocationDate() + " (CRL of \"" + crl.getIssuerX500Principal()
                + "\" issued " + crl.getThisUpdate() + ").";
          }
        }
        if (sources.isEmpty() && requireRevocationInfo && (failIndex < 0)) {
          failIndex = i;
          failedReason = "No CRL found for certificate \"" + cert.getSubjectX500Principal()
              + "\".";
        }
        revocationInfos.add(new RevocationInfo(
            (iaik.x509.X509Certificate) resultChain.get(i), sources));
      }
    }

    // path validation (its failure is reported before a revocation failure)
    if (chain.size() == 1) {
      // the certificate itself is trusted
      try {
        target.checkValidity(validationDate);
      } catch (GeneralSecurityException e) {
        failIndex = 0;
        failedReason = "Trusted certificate not valid at " + validationDate + ": " + e.getMessage();
      }
    } else {
      List path = chain.subList(0, chain.size() - 1);
      try {
        CertPath certPath = CertificateFactory.getInstance("X.509", "SUN").generateCertPath(path);
        PKIXParameters parameters = new PKIXParameters(trustAnchors_);
        parameters.setRevocationEnabled(false);
        parameters.setDate(validationDate);
        CertPathValidator.getInstance("PKIX").validate(certPath, parameters);
      } catch (CertPathValidatorException e) {
        failIndex = (e.getIndex() >= 0) ? e.getIndex() : path.size() - 1;
        failedReason = e.getMessage();
        if ((e.getCause() != null) && (e.getCause().getMessage() != null)) {
          failedReason += ": " + e.getCause().getMessage();
        }
      } catch (GeneralSecurityException e) {
        throw new PKIException("PKIX validation could not be carried out: " + e.getMessage(), e);
      }
    }

    ValidationResult result = (failIndex < 0)
        ? new ValidationResult(resultChain, revocationInfos)
        : new ValidationResultInvalid(resultChain, revocationInfos, failIndex, failedReason);
    return new PKIResult(failIndex < 0, keyUsageValid, new ConstructionResult(1), result);
  }

  private boolean isTrusted(X509Certificate certificate) {
    for (int i = 0; i < trustedCertificates_.length; i++) {
      if (trustedCertificates_[i].equals(certificate)) {
        return true;
      }
    }
    return false;
  }

  private static X509Certificate findIssuer(X509Certificate certificate, List pool, List chain) {
    for (int i = 0; i < pool.size(); i++) {
      X509Certificate candidate = (X509Certificate) pool.get(i);
      if (chain.contains(candidate)
          || !candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
        continue;
      }
      try {
        certificate.verify(candidate.getPublicKey());
        return candidate;
      } catch (GeneralSecurityException e) {
        // not signed with this candidate's key
      }
    }
    return null;
  }

  private static boolean verifies(X509CRL crl, PublicKey key) {
    try {
      crl.verify(key);
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  private static boolean hasKeyUsage(X509Certificate certificate, boolean[] required) {
    boolean[] bits = certificate.getKeyUsage();
    if (bits == null) {
      return true;
    }
    boolean anyRequired = false;
    for (int i = 0; i < required.length; i++) {
      if (required[i]) {
        anyRequired = true;
        if ((i < bits.length) && bits[i]) {
          return true;
        }
      }
    }
    return !anyRequired;
  }

  private static boolean hasExtendedKeyUsage(X509Certificate certificate, String[] required) {
    if ((required == null) || (required.length == 0)) {
      return true;
    }
    List usages;
    try {
      usages = certificate.getExtendedKeyUsage();
    } catch (GeneralSecurityException e) {
      return false;
    }
    if ((usages == null) || usages.contains(ANY_EXTENDED_KEY_USAGE)) {
      return true;
    }
    for (int i = 0; i < required.length; i++) {
      if (usages.contains(required[i])) {
        return true;
      }
    }
    return false;
  }

  private static X509CRL toJDKCRL(X509CRL crl) throws PKIException {
    try {
      return (X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(
          new ByteArrayInputStream(crl.getEncoded()));
    } catch (GeneralSecurityException e) {
      throw new PKIException("Cannot read CRL of " + crl.getIssuerX500Principal() + ": "
          + e.getMessage(), e);
    }
  }

  /** The certificates of a result are of the class callers expect. */
  private static iaik.x509.X509Certificate toResultCertificate(X509Certificate certificate)
      throws PKIException {
    if (certificate instanceof iaik.x509.X509Certificate) {
      return (iaik.x509.X509Certificate) certificate;
    }
    try {
      return new iaik.x509.X509Certificate(certificate.getEncoded());
    } catch (Exception e) {
      throw new PKIException("Cannot read certificate " + certificate.getSubjectX500Principal()
          + ": " + e.getMessage(), e);
    }
  }
}
