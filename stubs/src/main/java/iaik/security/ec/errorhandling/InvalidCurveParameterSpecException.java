// Stand-in (ECC library, newer API): thrown when EC domain parameters (base point, order, cofactor) are not valid.
package iaik.security.ec.errorhandling;

import java.security.GeneralSecurityException;

public class InvalidCurveParameterSpecException extends GeneralSecurityException {

  private static final long serialVersionUID = 1L;

  public InvalidCurveParameterSpecException(String message) {
    super(message);
  }
}
