// Stand-in part of the "IAIK" provider (not available): a Signature that hands the work on to a
// BouncyCastle signature (RIPEMD-160 with RSA, and ECDSA with SHA-1 ("ECDSA"), SHA-2 or RIPEMD-160
// giving DER-encoded r and s on every curve, which the JDK lacks). BouncyCastle takes EC keys of any
// class, those that are no java.security.interfaces.ECKey by their encoding.
package iaik.security.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

public class DelegatingSignature extends SignatureSpi {

  private final Signature sig_;

  protected DelegatingSignature(String algorithm, String provider) throws GeneralSecurityException {
    sig_ = Signature.getInstance(algorithm, IAIK.target(provider));
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    sig_.initVerify(publicKey);
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    sig_.initSign(privateKey);
  }

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    sig_.initSign(privateKey, random);
  }

  protected void engineUpdate(byte b) throws SignatureException {
    sig_.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    sig_.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    return sig_.sign();
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    return sig_.verify(sigBytes);
  }

  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    sig_.setParameter(params);
  }

  protected AlgorithmParameters engineGetParameters() {
    return sig_.getParameters();
  }

  /** @deprecated */
  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    sig_.setParameter(param, value);
  }

  /** @deprecated */
  @Deprecated
  protected Object engineGetParameter(String param) {
    return sig_.getParameter(param);
  }

  public static final class RipeMd160WithRSA extends DelegatingSignature {
    public RipeMd160WithRSA() throws GeneralSecurityException { super("RIPEMD160withRSA", "BC"); }
  }

  public static final class ECDSA extends DelegatingSignature {
    public ECDSA() throws GeneralSecurityException { super("SHA1withECDSA", "BC"); }
  }

  public static final class Sha224WithECDSA extends DelegatingSignature {
    public Sha224WithECDSA() throws GeneralSecurityException { super("SHA224withECDSA", "BC"); }
  }

  public static final class Sha256WithECDSA extends DelegatingSignature {
    public Sha256WithECDSA() throws GeneralSecurityException { super("SHA256withECDSA", "BC"); }
  }

  public static final class Sha384WithECDSA extends DelegatingSignature {
    public Sha384WithECDSA() throws GeneralSecurityException { super("SHA384withECDSA", "BC"); }
  }

  public static final class Sha512WithECDSA extends DelegatingSignature {
    public Sha512WithECDSA() throws GeneralSecurityException { super("SHA512withECDSA", "BC"); }
  }

  public static final class RipeMd160WithECDSA extends DelegatingSignature {
    public RipeMd160WithECDSA() throws GeneralSecurityException { super("RIPEMD160withECDSA", "BC"); }
  }
}
