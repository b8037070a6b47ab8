// Stand-in (ECC library, older API): an ECDSA public key (domain parameters and point W).
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.PublicKey;

public interface ECDSAPublicKey extends PublicKey {

  ECDSAParams getParameter();

  ECPoint getW();
}
