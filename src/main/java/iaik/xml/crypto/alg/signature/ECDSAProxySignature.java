package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.ECKey;

/**
 * Proxy signature for ECDSA. Converts between the concatenation r || s of two equal-width halves
 * and the DER-encoded sequence of r and s used by the underlying signature.
 */
public class ECDSAProxySignature extends ProxySignature {

  /**
   * Constructor with no arguments. See
   * {@link ProxySignature#ProxySignature()}.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public ECDSAProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  protected String getSignatureName() {
    return "ECDSA";
  }

  /**
   * Width in bytes of each of r and s: that of the curve order of the signing key, or 0 if the key
   * does not tell its curve.
   */
  protected int lengthRS_;

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    super.engineInitSign(privateKey);
    lengthRS_ = (privateKey instanceof ECKey) ? (((ECKey) privateKey).getParams().getOrder().bitLength() + 7) / 8 : 0;
  }

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    super.engineInitSign(privateKey, random);
    lengthRS_ = (privateKey instanceof ECKey) ? (((ECKey) privateKey).getParams().getOrder().bitLength() + 7) / 8 : 0;
  }

  protected byte[] engineSign() throws SignatureException {
    // the underlying signature implementation delivers r and s wrapped
    // into a DER-encoded ASN1-sequence; they are unwrapped here and
    // returned as the byte based concatenation r || s.

    byte[] derSignature = super.engineSign();
    INTEGER rASN1;
    INTEGER sASN1;

    try {
      ASN1 asn1Signature = new ASN1(derSignature);
      rASN1 = (INTEGER) (asn1Signature.getComponentAt(0));
      sASN1 = (INTEGER) (asn1Signature.getComponentAt(1));
    } catch (CodingException e) {
      throw new SignatureException(e.getMessage());
    }

    BigInteger r = (BigInteger) rASN1.getValue();
    BigInteger s = (BigInteger) sASN1.getValue();

    byte[] rawR = unsignedBigIntergerToByteArray(r);
    byte[] rawS = unsignedBigIntergerToByteArray(s);

    // Both halves are left-padded to the width of the curve order, e.g. a 31-byte r and a 32-byte
    // s on P-256 give 64 bytes with one zero byte before r. A key that does not tell its curve
    // gives the width of the longer of r and s.
    int actualLengthRS = Math.max(lengthRS_, Math.max(rawR.length, rawS.length));
    byte[] rs = new byte[actualLengthRS * 2];
    System.arraycopy(rawR, 0, rs, actualLengthRS - rawR.length, rawR.length);
    System.arraycopy(rawS, 0, rs, actualLengthRS * 2 - rawS.length, rawS.length);

    return rs;
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    // the byte based concatenation r || s is split and wrapped into a
    // DER-encoded ASN1-sequence for the underlying signature implementation.

    int actualLengthRS = sigBytes.length / 2;
    if (sigBytes.length % 2 != 0) {
      throw new SignatureException(
          "Specified ECDSA signature (r || s) does not consist of an even number of bytes, wich is necessary to seperate r and s.");
    }

    byte[] rawR = new byte[actualLengthRS];
    byte[] rawS = new byte[actualLengthRS];

    System.arraycopy(sigBytes, 0, rawR, 0, rawR.length);
    System.arraycopy(sigBytes, actualLengthRS, rawS, 0, rawS.length);

    // Signum 1 reads each half as unsigned, so no extra sign byte is needed here.
    BigInteger r = new BigInteger(1, rawR);
    BigInteger s = new BigInteger(1, rawS);

    SEQUENCE asn1Signature = new SEQUENCE();
    asn1Signature.addComponent(new INTEGER(r));
    asn1Signature.addComponent(new INTEGER(s));

    byte[] derSignature;
    try {
      derSignature = new ASN1(asn1Signature).toByteArray();
    } catch (CodingException e) {
      throw new SignatureException(e.getMessage());
    }

    return super.engineVerify(derSignature);
  }

  /**
   * Returns the byte array representation of the given big integer without a
   * leading zero sign byte.
   * 
   * @param bigInteger A big integer (null is allowed).
   * @return The big integer as a byte array, see
   *         {@link BigInteger#toByteArray()}, with a leading zero byte
   *         removed; null if the given big integer is null.
   */
  public static byte[] unsignedBigIntergerToByteArray(BigInteger bigInteger) {
    if (bigInteger == null) {
      return null;
    }
    byte[] integerBytes = bigInteger.toByteArray();
    // toByteArray prepends a zero byte only when the top bit of the magnitude is set. For zero,
    // the single 0x00 byte is removed, giving an empty array. Negative values keep their bytes.
    if ((integerBytes.length > 0) && (integerBytes[0] == 0)) {
      // the first byte is useless signum, remove it
      byte[] unsignedIntegerBytes = new byte[integerBytes.length - 1];
      System.arraycopy(integerBytes, 1, unsignedIntegerBytes, 0, unsignedIntegerBytes.length);
      return unsignedIntegerBytes;
    }else {
      return integerBytes;
    }
  }

}
