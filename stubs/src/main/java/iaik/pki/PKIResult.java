// Stand-in for the maker's PKI library (not available): the outcome of validating a certificate: path
// construction, path validation (a ValidationResultInvalid if not valid) and key usage (see PKIModule).
package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;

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

  /** Whether a path to a trusted certificate was built and validated, none of its certificates revoked. */
  public boolean isCertificateValid() {
    return certificateValid_;
  }

  public boolean isKeyUsageValid() {
    return keyUsageValid_;
  }

  public ConstructionResult getConstructionResult() {
    return constructionResult_;
  }

  public ValidationResult getValidationResult() {
    return validationResult_;
  }
}
