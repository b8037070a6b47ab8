// Stand-in for the maker's PKI library (not available): the outcome of validating a certificate.
package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;

/**
 * The outcome of a certificate validation: path construction, path validation and key usage.
 */
public class PKIResult {

  private final boolean certificateValid_;

  private final boolean keyUsageValid_;

  private final ConstructionResult constructionResult_;

  private final ValidationResult validationResult_;

  PKIResult(boolean certificateValid, boolean keyUsageValid,
      ConstructionResult constructionResult, ValidationResult validationResult) {
    certificateValid_ = certificateValid;
    keyUsageValid_ = keyUsageValid;
    constructionResult_ = constructionResult;
    validationResult_ = validationResult;
  }

  /**
   * @return whether a path to a trusted certificate was built and validated, none of its
   *         certificates revoked
   */
  public boolean isCertificateValid() {
    return certificateValid_;
  }

  /**
   * @return whether the key usages of the path's certificates fit (see PKIModule)
   */
  public boolean isKeyUsageValid() {
    return keyUsageValid_;
  }

  /**
   * @return the result of building the path
   */
  public ConstructionResult getConstructionResult() {
    return constructionResult_;
  }

  /**
   * @return the result of validating the path; a ValidationResultInvalid if it is not valid
   */
  public ValidationResult getValidationResult() {
    return validationResult_;
  }
}
