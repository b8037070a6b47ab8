// Stand-in (ECC library, newer API): thrown when elliptic curve or field parameters are not valid.
package iaik.security.ec.errorhandling;

import java.security.GeneralSecurityException;

public class InvalidCurveException extends GeneralSecurityException {

  private static final long serialVersionUID = 1L;

  public InvalidCurveException(String message) {
    super(message);
  }
}
