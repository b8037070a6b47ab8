// Stand-in (ECC library, older API): an ECDSA private key.
package iaik.security.ecc.interfaces;

import java.security.PrivateKey;

public interface ECDSAPrivateKey extends PrivateKey {
}
