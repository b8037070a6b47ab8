// Stand-in (ECC library, older API): ECDSA domain parameters as a key holds them.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;

public interface ECDSAParams {

  /** Base point. */
  ECPoint getG();

  /** Order of the base point. */
  BigInteger getR();

  /** Cofactor, or null. */
  BigInteger getK();

  /** Seed, or null. */
  BigInteger getS();

  /** OID of the named curve, or null. */
  String getOID();
}
