package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Proxy signature for DSA with SHA-1. It converts between the 40 byte
 * concatenation r || s and the DER-encoded ASN.1 sequence of r and s used by
 * the underlying signature implementation.
 */
public class DSASHA1ProxySignature extends ProxySignature {

  /**
   * Constructor with no arguments. See
   * {@link ProxySignature#ProxySignature()}.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public DSASHA1ProxySignature() throws NoSuchAlgorithmException,
      NoSuchProviderException {
  }

  /**
   * @see ProxySignature#getSignatureName()
   * @return See super method.
   */
  protected String getSignatureName() {
    return "DSA";
  }

  /**
   * See {@link ProxySignature#engineVerify(byte[])}.
   * @param sigBytes See super method.
   * @return See super method.
   * @throws SignatureException See super method.
   */
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    // r and s are 160 bits each, so r || s must be exactly 2 × 20 bytes.
    if (sigBytes.length != 40) {
      throw new SignatureException(
          "Specified signature does not consist of exactly 40 bytes.");
    }

    // we have only positive or 0 here, so the signum is expected to be 0
    // the signum is necessary for correct values for as ASN1 INTEGERs
    byte[] rBytes = new byte[21];
    byte[] sBytes = new byte[21];

    // Copying to offset 1 leaves byte 0 as zero, so BigInteger reads each half as non-negative. A
    // half starting with 0x80 would otherwise become negative.
    System.arraycopy(sigBytes, 0, rBytes, 1, 20);
    System.arraycopy(sigBytes, 20, sBytes, 1, 20);

    BigInteger r = new BigInteger(rBytes);
    BigInteger s = new BigInteger(sBytes);

    // the underlying signature implementation expects r and s wrapped
    // into a DER-encoded ASN1-sequence

    SEQUENCE asn1Signature = new SEQUENCE();
    asn1Signature.addComponent(new INTEGER(r));
    asn1Signature.addComponent(new INTEGER(s));

    byte[] derSignature;
    try {
      // DER encoding errors are reported as SignatureException, which is what callers of verify
      // expect.
      derSignature = new ASN1(asn1Signature).toByteArray();
    } catch (CodingException e) {
      throw new SignatureException(e.getMessage());
    }

    return super.engineVerify(derSignature);
  }

  /**
   * See {@link ProxySignature#engineSign()}.
   * @return See super method.
   * @throws SignatureException See super method.
   */
  protected byte[] engineSign() throws SignatureException {
    // the underlying signature implementation delivers r and s wrapped
    // into a DER-encoded ASN1-sequence, which is unwrapped here

    byte[] derSignature = super.engineSign();
    INTEGER rASN1;
    INTEGER sASN1;

    try {
      ASN1 asn1Signature = new ASN1(derSignature);
      // Component 0 holds r and component 1 holds s, the same order engineVerify builds.
      rASN1 = (INTEGER) (asn1Signature.getComponentAt(0));
      sASN1 = (INTEGER) (asn1Signature.getComponentAt(1));
    } catch (CodingException e) {
      throw new SignatureException(e.getMessage());
    }

    // toByteArray gives the minimal two's-complement form: 21 bytes when the top bit of a 20-byte
    // value is set, fewer when leading bytes are zero.
    byte[] rSigned = ((BigInteger) rASN1.getValue()).toByteArray();
    byte[] sSigned = ((BigInteger) sASN1.getValue()).toByteArray();

    // r and s are each brought to exactly 20 bytes
    byte[] r = removeSignumAndAlign20(rSigned);
    byte[] s = removeSignumAndAlign20(sSigned);

    // concatenate r || s
    byte[] rs = new byte[40];
    System.arraycopy(r, 0, rs, 0, 20);
    System.arraycopy(s, 0, rs, 20, 20);

    return rs;
  }

  /**
   * Aligns the given signed integer to 20 bytes and removes the signum.
   * 
   * @param signedInteger The signed integer (at most 21 bytes long including
   *        signum).
   * 
   * @return The width adapted DSA signature element.
   */
  protected byte[] removeSignumAndAlign20(byte[] signedInteger) {
    byte[] result = new byte[20];
    Arrays.fill(result, (byte) 0);

    // A 21-byte input carries a zero sign byte, which is dropped. Shorter inputs are
    // right-aligned, e.g. 19 bytes land at offsets 1 to 19 after one zero byte.
    if (signedInteger.length == 21) {
      // fast mode
      System.arraycopy(signedInteger, 1, result, 0, 20);
    } else {
      // shorter value: pad with zeros on the left side.
      System.arraycopy(signedInteger, 0, result, 20-signedInteger.length, signedInteger.length);
    }
    return result;
  }
}
