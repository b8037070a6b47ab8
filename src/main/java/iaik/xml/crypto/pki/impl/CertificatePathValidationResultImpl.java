package iaik.xml.crypto.pki.impl;

import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.pki.CertificatePathValidationResult;
import iaik.xml.crypto.pki.RevocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the <code>CertificatePathValidationResult</code> interface. 
 */
public class CertificatePathValidationResultImpl 
implements CertificatePathValidationResult {
  
  /**
   * Holds the line separator.
   */
  protected final String LINE_SEPARATOR = 
    XSecProvider.getSysProperty("line.separator");
  
  /**
   * Holds a line for string representation.
   */
  protected final String LINE = 
    "--------------------------------------------------------------------------------";
  
  /**
   * The PKI result of the validation.
   */
  protected PKIResult pkiResult_;
  
  /**
   * Whether a certificate could be retrieved; <code>false</code> for an
   * empty instance.
   */
  protected boolean couldRetrieveCertificate_;
  
  /**
   * Holds the certificate chain built.
   */
  protected List certificateChain_;
  
  /**
   * Holds the number of chains which could be built.
   */
  protected int chainsCount_;
  
  /**
   * Holds the index of the failing certificate in the chain.
   */
  protected int failIndex_;
  
  /**
   * Holds the reason of failure.
   */
  protected String failedReason_;
  
  /**
   * Holds a list of revocation data objects.
   */
  protected List revocationDataList_;
  
  /**
   * Whether the certificate is valid; <code>false</code> if no
   * <code>PKIResult</code> could be retrieved.
   */
  protected boolean isCertificateValid_;
  
  /**
   * Whether the key usage is valid; <code>false</code> if no
   * <code>PKIResult</code> could be retrieved.
   */
  protected boolean isKeyUsageValid_;

  /**
   * Creates an empty instance for the case that no certificate could be
   * retrieved.
   */
  public CertificatePathValidationResultImpl() {
    couldRetrieveCertificate_ = false;
    pkiResult_ = null;
    // A fail index of -1 means no failing certificate. Lists stay null rather than empty, so
    // getters return null for this instance.
    failIndex_ = -1;
    chainsCount_ = 0;
    certificateChain_ = null;
    revocationDataList_ = null;
    failedReason_ = null;
    isCertificateValid_ = false;
    isKeyUsageValid_ = false;
  }
  
  /**
   * Creates a new <code>CertificatePathValidationResult</code> instance
   * from the given PKI result.
   */
  public CertificatePathValidationResultImpl(PKIResult pkiResult) {
    couldRetrieveCertificate_ = true;
    pkiResult_ = pkiResult;
    // pkiResult must not be null; it is dereferenced right away.
    isCertificateValid_ = pkiResult.isCertificateValid();
    isKeyUsageValid_ = pkiResult.isKeyUsageValid();
    // Stays -1 whenever the certificate is valid or no validation result exists.
    failIndex_ = -1;
    chainsCount_ = 0;
    // Without a construction result the chain count stays 0, and toString then omits validity and
    // failure details.
    if (pkiResult.getConstructionResult() != null) {
      chainsCount_ = 
        pkiResult.getConstructionResult().getChainsCount();
    }
    ValidationResult validationResult = 
      pkiResult.getValidationResult();
    // Without a validation result, chain, fail reason and revocation list all stay null.
    if (validationResult != null) {
      // A valid result gives the chain. Otherwise the chain stays null and the result must be a
      // ValidationResultInvalid, or the cast throws ClassCastException.
      if (isCertificateValid_) {
        certificateChain_ = validationResult.getCertificateChain();
      } else {
        ValidationResultInvalid validationResultInvalid = 
          (ValidationResultInvalid)validationResult;
        failIndex_ = validationResultInvalid.getIndex();
        failedReason_ = validationResultInvalid.getFailedReason();
      }
      // Each revocation info is wrapped in a RevocationDataImpl, in the order of the source list.
      List revocationInfoList = validationResult.getRevocationInfoList();
      revocationDataList_ = new ArrayList(revocationInfoList.size());
      for (Iterator it = revocationInfoList.iterator(); it.hasNext();) {
        RevocationData revocationData = new RevocationDataImpl(
            (RevocationInfo)it.next());
        revocationDataList_.add(revocationData);
      }
    }
  }

  /**
   * Whether retrieval of certificate successful.
   * {@inheritDoc}
   */
  public boolean couldRetrieveCertificate() {
    return couldRetrieveCertificate_;
  }
  
  /**
   * {@inheritDoc}
   */
  public List getCertificateChain() {
    // Returned as obtained from the validation result, without a read-only wrapper.
    return certificateChain_;
  }

  /**
   * {@inheritDoc}
   */
  public int getChainsCount() {
    return chainsCount_;
  }

  /**
   * {@inheritDoc}
   */
  public int getFailIndex() {
    return failIndex_;
  }

  /**
   * {@inheritDoc}
   */
  public String getFailedReason() {
    return failedReason_;
  }

  /**
   * {@inheritDoc}
   */
  public List getRevocationDataList() {
    // Null is kept to tell "no validation result" from an empty list. Otherwise the view is
    // read-only but backed by the internal list.
    if (revocationDataList_ == null) return null;
    return Collections.unmodifiableList(revocationDataList_);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isCertificateValid() {
    return isCertificateValid_;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isKeyUsageValid() {
    return isKeyUsageValid_;
  }

  /**
   * Getter.
   * @return pkiResult_ of type iaik.pki.PKIResult @see iaik.pki.PKIResult
   */
  public PKIResult getPkiResult() {
    return pkiResult_;
  }
  
  /**
   * {@inheritDoc}
   */
  public String toString() {
    // Details nest: chain count only if a certificate was retrieved, validity only if at least one
    // chain was built, and fail reason and index only if the certificate is invalid.
    StringBuffer buffer = new StringBuffer(256);
    buffer.append(LINE_SEPARATOR);
    buffer.append(LINE);
    buffer.append(LINE_SEPARATOR);
    buffer.append("Could retrieve certificate: " +
        couldRetrieveCertificate_);
    if (couldRetrieveCertificate_) {
      buffer.append(LINE_SEPARATOR);
      buffer.append(LINE);
      buffer.append(LINE_SEPARATOR);
      buffer.append("Number of chains built: " +
          chainsCount_);
      if (chainsCount_ > 0) {
        buffer.append(LINE_SEPARATOR);
        buffer.append(LINE);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Certificate valid: " +
            isCertificateValid_);
        buffer.append(LINE_SEPARATOR);
        buffer.append(LINE);
        buffer.append(LINE_SEPARATOR);
        buffer.append("KeyUsage valid: " +
            isKeyUsageValid_);
        if (!isCertificateValid_) {
          buffer.append(LINE_SEPARATOR);
          buffer.append(LINE);
          buffer.append(LINE_SEPARATOR);
          buffer.append("Fail reason: " +
              failedReason_);
          buffer.append(LINE_SEPARATOR);
          buffer.append(LINE);
          buffer.append(LINE_SEPARATOR);
          buffer.append("Fail index: " +
              failIndex_);
        }
      }
    }
    buffer.append(LINE_SEPARATOR);
    buffer.append(LINE);
    buffer.append(LINE_SEPARATOR);
    return buffer.toString();
  }

}
