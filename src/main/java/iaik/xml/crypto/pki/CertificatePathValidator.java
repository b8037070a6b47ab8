package iaik.xml.crypto.pki;

import iaik.x509.X509Certificate;

import java.util.Date;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * Validates the certification path of a signer's certificate.
 */
public interface CertificatePathValidator {

  /**
   * Validates the given certificate.
   *
   * @param certificate the certificate to validate
   * @param validationDate the date the validation refers to
   * @return the validation result
   * @throws CertificatePathValidationException if the validation could not be performed
   */
  public CertificatePathValidationResult validateCertificate(
      X509Certificate certificate, Date validationDate)
  throws CertificatePathValidationException;

  /**
   * Validates the certificate provided by a <code>KeySelectorResult</code>.
   *
   * @param keySelectorResult the key selector result, e.g. from signature validation
   * @param validationDate the date the validation refers to
   * @return the validation result
   * @throws CertificatePathValidationException if the validation could not be performed
   */
  public CertificatePathValidationResult validateCertificate(
      KeySelectorResult keySelectorResult, Date validationDate)
  throws CertificatePathValidationException;

  /**
   * Validates the certificate found by the key selector of a validated signature.
   *
   * @param xmlSignature the signature
   * @param validationDate the date the validation refers to
   * @return the validation result
   * @throws CertificatePathValidationException if the validation could not be performed
   */
  public CertificatePathValidationResult validateCertificate(
      XMLSignature xmlSignature, Date validationDate)
  throws CertificatePathValidationException;

}
