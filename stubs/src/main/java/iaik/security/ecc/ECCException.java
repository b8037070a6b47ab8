// Stand-in (ECC library, older API): thrown when EC parameters, curves or points are not valid.
package iaik.security.ecc;

import java.security.GeneralSecurityException;

public class ECCException extends GeneralSecurityException {

  private static final long serialVersionUID = 1L;

  public ECCException(String message) {
    super(message);
  }
}
