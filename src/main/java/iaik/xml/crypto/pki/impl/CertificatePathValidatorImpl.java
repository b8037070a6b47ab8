package iaik.xml.crypto.pki.impl;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.pki.CertificatePathValidationException;
import iaik.xml.crypto.pki.CertificatePathValidationResult;
import iaik.xml.crypto.pki.CertificatePathValidator;
import iaik.xml.crypto.utils.X509KeySelectorResult;

import java.security.Key;
import java.security.PublicKey;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * Implementation of the <code>CertificatePathValidator</code> interface.
 * For PKI functionality the IAIK.pki module is used.
 */
public class CertificatePathValidatorImpl 
implements CertificatePathValidator {
  
  /**
   * PKI configuration to be used.
   */
  protected PKIConfiguration pkiConfiguration_;
  
  /**
   * PKI profile to be used.
   */
  protected PKIProfile pkiProfile_;
  
  /**
   * Transaction id for logger.
   */
  protected TransactionId tid_;
  
  /**
   * Log instance.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Creates a <code>CertificatePathValidator</code> instance.
   * @param pkiConfiguration
   *        The PKI configuration to be used for PKI operations.
   * @param pkiProfile
   *        The PKI profile to be used for PKI operations.
   * @param tid
   *        The Transaction id for the logger.
   * @throws CertificatePathValidationException 
   *        Thrown if something goes wrong during initialization.
   */
  public CertificatePathValidatorImpl(
      PKIConfiguration pkiConfiguration, 
      PKIProfile pkiProfile, TransactionId tid)
  throws CertificatePathValidationException {
    // Configuration and profile are required; tid may be null and is passed on as it is.
    if (pkiConfiguration == null) {
      throw new NullPointerException(
        "Argument \"pkiConfiguration\" must not be null.");
    }
    if (pkiProfile == null) {
      throw new NullPointerException(
        "Argument \"pkiProfile\" must not be null.");
    }
    pkiConfiguration_ = pkiConfiguration;
    pkiProfile_ = pkiProfile;
    tid_ = tid;
    try {
      // The factory is configured once, here; the validate methods only request modules from it. A
      // configuration failure aborts construction.
      PKIFactory.getInstance().configure(pkiConfiguration_, tid);
    } catch (PKIException e) {
      throw new CertificatePathValidationException(
        "Could not configure IAIK PKI module.", e);
    }
  }
  
  /**
   * Returns an IAIK PKI module for the given profile.
   * @param pkiProfile
   *        The PKI profile to be used for path validation.
   * @return
   *        An IAIK PKI module.
   * @throws CertificatePathValidationException 
   *        Thrown if no IAIK PKI module could be retrieved for the
   *        given profile.
   */
  protected PKIModule getPKIModule(PKIProfile pkiProfile) 
  throws CertificatePathValidationException {
    try {
      // A module is requested on every validation for the stored profile.
      return PKIFactory.getInstance().getPKIModule(pkiProfile);
    } catch (PKIException e) {
      throw new CertificatePathValidationException(
        "Could not create an IAIK PKI module for the given profile.",
        e);
    }
  }

  /**
   * Called to validate a certificate (how it got retrieved is not 
   * relevant here).
   * {@inheritDoc}
   */
  public synchronized CertificatePathValidationResult 
  validateCertificate(X509Certificate certificate, Date validationDate) 
  throws CertificatePathValidationException {
    // The validate methods are synchronized on this instance, so calls through one validator run
    // one at a time.
    if (certificate == null) {
      throw new NullPointerException(
        "Argument \"certificate\" must not be null.");
    }
    if (validationDate == null) {
      throw new NullPointerException(
        "Argument \"validationDate\" must not be null.");
    }
    try {
      PKIModule pkiModule = getPKIModule(pkiProfile_);
      // Only the target certificate is passed; no extra certificates or CRLs are supplied.
      PKIResult pkiResult = pkiModule.validateCertificate(
        validationDate, certificate, 
        null, null, tid_);
      return new CertificatePathValidationResultImpl(pkiResult);
    } catch (PKIException e) {
      // The PKIException message is appended to the new message and the exception is kept as
      // cause.
      throw new CertificatePathValidationException(
        "Could not validate certificate: " + e.getMessage(), 
        e);
    }
  }

  /**
   * Called to validate a certificate provided by a <code>KeySelectorResult</code>,
   * e.g. as obtained during signature validation. Only an
   * {@link X509KeySelectorResult} carrying certificates leads to a path
   * validation; otherwise an empty result is returned.
   * <p>
   * {@inheritDoc}
   */
  public synchronized CertificatePathValidationResult 
  validateCertificate(KeySelectorResult keySelectorResult, 
      Date validationDate) 
  throws CertificatePathValidationException {
    if (keySelectorResult == null) {
      throw new NullPointerException(
        "Argument \"keySelectorResult\" must not be null.");
    }
    if (validationDate == null) {
      throw new NullPointerException(
        "Argument \"validationDate\" must not be null.");
    }
    
    // A missing key, or one that is neither public nor secret, gives an empty result instead of an
    // exception and is only logged at info level.
    Key key = keySelectorResult.getKey();
    if (key == null) {
      log_.info(tid_,
          "KeySelctorResult does not provide a public key.", null);
      return new CertificatePathValidationResultImpl();
    } else {
      if (!(key instanceof PublicKey) && !(key instanceof SecretKey)) {
        log_.info(tid_,
            "Key provided by KeySelctorResult is neither a public" +
            " nor a secret key.", null);
        return new CertificatePathValidationResultImpl();
      }
    }
    
    CertificatePathValidationResult certificatePathValidationResult = null;
    // Only an X509KeySelectorResult carries certificates; any other result type gives an empty
    // result.
    if (keySelectorResult instanceof X509KeySelectorResult) {
        X509KeySelectorResult x509KeySelectorResult = 
            (X509KeySelectorResult)keySelectorResult;
        
        X509Certificate certificate = null;
        X509Certificate[] certificates = null;
        X509CRL[] crls = null;
        
        List certificateList = x509KeySelectorResult.getCertificates();
        List crlList = x509KeySelectorResult.getCRLs();
        // A null or empty CRL list is passed on as null.
        if ((crlList != null) && !crlList.isEmpty()) {
          crls = (X509CRL[])crlList.toArray(new X509CRL[crlList.size()]);
        }
        
        if ((certificateList != null) && (certificateList.size() > 0)) {
          // A single certificate is validated alone with no extra certificates. Several are
          // arranged by Util.arrangeCertificateChain, the first arranged entry becomes the target,
          // and the whole array is passed along.
          if (certificateList.size() == 1) {
            // List elements must be iaik X509Certificate instances, or the cast or toArray throws.
            certificate = (X509Certificate)certificateList.get(0);
          } else {
            certificates = 
              Util.arrangeCertificateChain(
                  (X509Certificate[])certificateList.toArray(
                      new X509Certificate[certificateList.size()]),
                  false);
            certificate = certificates[0];
          }
          try {
            PKIModule pkiModule = getPKIModule(pkiProfile_);
            PKIResult pkiResult = pkiModule.validateCertificate(
              validationDate, certificate, 
              certificates, crls,
              null, false, null,
              tid_);
            certificatePathValidationResult = 
                new CertificatePathValidationResultImpl(pkiResult);
          } catch (PKIException e) {
            throw new CertificatePathValidationException(
              "Could not validate certificate: " + e.getMessage(), 
              e);
          }
        } else {
          // A key was found but no certificates came with it, so no path can be validated.
          certificatePathValidationResult = 
            new CertificatePathValidationResultImpl();
        }
    } else {
      certificatePathValidationResult = 
        new CertificatePathValidationResultImpl();
    }
    
    return certificatePathValidationResult;
  }

  /**
   * Called to validate a certificate extracted by an {@link javax.xml.crypto.dsig.XMLSignature} instance.
   * <p>
   * {@inheritDoc}
   */
  public synchronized CertificatePathValidationResult 
  validateCertificate(XMLSignature xmlSignature, Date validationDate) 
  throws CertificatePathValidationException {
    if (xmlSignature == null) {
      throw new NullPointerException(
        "Argument \"xmlSignature\" must not be null.");
    }
    if (validationDate == null) {
      throw new NullPointerException(
        "Argument \"validationDate\" must not be null.");
    }
    KeySelectorResult keySelectorResult = 
      xmlSignature.getKeySelectorResult();
    // A signature without a key selector result gives an empty result.
    if (keySelectorResult == null) {
      log_.info(tid_, "XMLSignature does not " +
          "provide a key slector result.", null);
      return new CertificatePathValidationResultImpl();
    }
    // Delegates to the KeySelectorResult overload. The nested synchronized call works because Java
    // monitors are reentrant.
    return validateCertificate(keySelectorResult, validationDate);
  }
  
}
