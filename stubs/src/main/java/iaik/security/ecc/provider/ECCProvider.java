// Stand-in (ECC library, older API): the library's JCA provider. ECDSA key pairs (iaik.security.ecc.ecdsa
// keys), an ECDSA key factory and ECDSA signatures, handed on to BouncyCastle.
package iaik.security.ecc.provider;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.util.BigIntegers;

public final class ECCProvider extends Provider {

  private static final long serialVersionUID = 1L;

  private static final String NAME = "IAIK_ECC";

  public ECCProvider() {
    super(NAME, 1.0, "ECDSA key pairs, key factory and signatures (handed on to BouncyCastle)");
    String c = ECCProvider.class.getName();
    put("KeyPairGenerator.ECDSA", c + "$KeyPairGen");
    put("KeyFactory.ECDSA", c + "$Factory");
    put("Signature.ECDSA", c + "$SHA1");
    put("Alg.Alias.Signature.SHA1withECDSA", "ECDSA");
    put("Signature.SHA224withECDSA", c + "$SHA224");
    put("Signature.SHA256withECDSA", c + "$SHA256");
    put("Signature.SHA384withECDSA", c + "$SHA384");
    put("Signature.SHA512withECDSA", c + "$SHA512");
    put("Signature.RIPEMD160withECDSA", c + "$RIPEMD160");
  }

  /** Registers the provider (last) unless a provider of its name is registered. */
  public static void addAsProvider() {
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new ECCProvider());
    }
  }

  private static final class BC {
    static final Provider PROVIDER = new BouncyCastleProvider();
  }

  static KeyFactory bcKeyFactory() {
    try {
      return KeyFactory.getInstance("EC", BC.PROVIDER);
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
  }

  /** Any EC key as BouncyCastle key; keys of this library are taken by their X.509 / PKCS#8 encoding. */
  static Key toBc(Key key) throws InvalidKeyException {
    KeyFactory kf = bcKeyFactory();
    if (key instanceof ECKey) {
      return kf.translateKey(key);
    }
    try {
      if (key instanceof PublicKey && "X.509".equals(key.getFormat())) {
        return kf.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
      }
      if (key instanceof PrivateKey && "PKCS#8".equals(key.getFormat())) {
        return kf.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException("Not an EC key: " + e.getMessage(), e);
    }
    throw new InvalidKeyException("Not an EC key.");
  }

  /** JDK parameters as this library's parameters (named curves by OID where BouncyCastle names them). */
  static ECDSAParameter toParameter(java.security.spec.ECParameterSpec spec) throws ECCException {
    ECCParameterSpec p = null;
    if (spec instanceof ECNamedCurveSpec) {
      String name = ((ECNamedCurveSpec) spec).getName();
      p = ECCParameterFactory.getInstance().getParameterByName(name);
      if (p == null) {
        p = ECCParameterFactory.getInstance().getParameterByOID(name);
      }
    }
    if (p == null) {
      java.security.spec.EllipticCurve c = spec.getCurve();
      BigInteger h = BigInteger.valueOf(spec.getCofactor());
      BigInteger gx = spec.getGenerator().getAffineX(), gy = spec.getGenerator().getAffineY();
      if (c.getField() instanceof ECFieldFp) {
        p = new ECCParameterSpec(((ECFieldFp) c.getField()).getP(), h, spec.getOrder(),
            c.getSeed() == null ? null : new BigInteger(1, c.getSeed()), null, c.getA(), c.getB(), gx, gy, null);
      } else if (c.getField() instanceof ECFieldF2m) {
        p = new ECCParameterSpec(words(((ECFieldF2m) c.getField()).getReductionPolynomial()), h, spec.getOrder(),
            words(c.getA()), words(c.getB()), words(gx), words(gy), null);
      } else {
        throw new ECCException("Unsupported field type.");
      }
    }
    return new ECDSAParameter(p);
  }

  private static int[] words(BigInteger v) {
    int[] w = new int[(v.bitLength() + 31) / 32];
    for (int i = 0; i < w.length; i++) {
      w[i] = v.shiftRight(32 * i).intValue();
    }
    return w;
  }

  static ECPublicKey toPublicKey(ECDSAParameter params, java.security.spec.ECPoint w) throws ECCException {
    EllipticCurve curve = params.getG().getCurve();
    Field f = curve.getField();
    try {
      return new ECPublicKey(params, curve.newPoint(new AffineCoordinate(
          f.newElement(BigIntegers.asUnsignedByteArray(w.getAffineX())),
          f.newElement(BigIntegers.asUnsignedByteArray(w.getAffineY())))));
    } catch (IllegalArgumentException e) {
      throw new ECCException(e.getMessage());
    }
  }

  /** Library keys stay; other EC keys (JDK, BouncyCastle, or encoded) become library keys. */
  static Key toLibraryKey(Key key) throws GeneralSecurityException {
    if (key instanceof ECDSAPublicKey || key instanceof ECDSAPrivateKey) {
      return key;
    }
    Key k = toBc(key);
    if (k instanceof java.security.interfaces.ECPublicKey) {
      java.security.interfaces.ECPublicKey pk = (java.security.interfaces.ECPublicKey) k;
      return toPublicKey(toParameter(pk.getParams()), pk.getW());
    }
    java.security.interfaces.ECPrivateKey sk = (java.security.interfaces.ECPrivateKey) k;
    return new ECPrivateKey(toParameter(sk.getParams()), sk.getS());
  }

  /** Key pairs on a named curve (by ECGenParameterSpec or bit size: P-n, else B-n) or given parameters. */
  public static final class KeyPairGen extends KeyPairGeneratorSpi {

    private ECDSAParameter params;

    private SecureRandom random;

    public void initialize(int keysize, SecureRandom random) {
      ECCParameterSpec s = ECCParameterFactory.getInstance().getParameterByName("P-" + keysize);
      if (s == null) {
        s = ECCParameterFactory.getInstance().getParameterByName("B-" + keysize);
      }
      try {
        this.params = new ECDSAParameter(s);
      } catch (ECCException e) {
        throw new InvalidParameterException("No standard curve of " + keysize + " bits.");
      }
      this.random = random;
    }

    public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      try {
        if (spec instanceof ECGenParameterSpec) {
          String name = ((ECGenParameterSpec) spec).getName();
          ECCParameterSpec s = ECCParameterFactory.getInstance().getParameterByName(name);
          params = new ECDSAParameter(s != null ? s : ECCParameterFactory.getInstance().getParameterByOID(name));
        } else if (spec instanceof ECCParameterSpec) {
          params = new ECDSAParameter((ECCParameterSpec) spec);
        } else if (spec instanceof java.security.spec.ECParameterSpec) {
          params = toParameter((java.security.spec.ECParameterSpec) spec);
        } else {
          throw new InvalidAlgorithmParameterException("EC parameters expected.");
        }
      } catch (ECCException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
      this.random = random;
    }

    public KeyPair generateKeyPair() {
      if (params == null) {
        initialize(256, new SecureRandom());
      }
      try {
        BigInteger s = BigIntegers.createRandomInRange(BigInteger.ONE, params.getR().subtract(BigInteger.ONE),
            random != null ? random : new SecureRandom());
        ECPrivateKey privateKey = new ECPrivateKey(params, s);
        org.bouncycastle.math.ec.ECPoint q = ((org.bouncycastle.jce.interfaces.ECPrivateKey) toBc(privateKey))
            .getParameters().getG().multiply(s).normalize();
        return new KeyPair(toPublicKey(params, new java.security.spec.ECPoint(q.getAffineXCoord().toBigInteger(),
            q.getAffineYCoord().toBigInteger())), privateKey);
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  /** Keys of this library from X.509 / PKCS#8 encodings, JDK key specs, or other EC keys. */
  public static final class Factory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      try {
        return (PublicKey) toLibraryKey(bcKeyFactory().generatePublic(keySpec));
      } catch (GeneralSecurityException e) {
        throw new InvalidKeySpecException(e.getMessage(), e);
      }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      try {
        return (PrivateKey) toLibraryKey(bcKeyFactory().generatePrivate(keySpec));
      } catch (GeneralSecurityException e) {
        throw new InvalidKeySpecException(e.getMessage(), e);
      }
    }

    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
      try {
        return bcKeyFactory().getKeySpec(toBc(key), keySpec);
      } catch (InvalidKeyException e) {
        throw new InvalidKeySpecException(e.getMessage(), e);
      }
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      try {
        return toLibraryKey(key);
      } catch (InvalidKeyException e) {
        throw e;
      } catch (GeneralSecurityException e) {
        throw new InvalidKeyException(e.getMessage(), e);
      }
    }
  }

  /** ECDSA with a DER SEQUENCE { r, s } signature value. */
  public abstract static class ECDSA extends SignatureSpi {

    private final Signature signature;

    ECDSA(String algorithm) {
      try {
        signature = Signature.getInstance(algorithm, BC.PROVIDER);
      } catch (NoSuchAlgorithmException e) {
        throw new ProviderException(e);
      }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      signature.initVerify((PublicKey) toBc(publicKey));
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      signature.initSign((PrivateKey) toBc(privateKey));
    }

    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
      signature.initSign((PrivateKey) toBc(privateKey), random);
    }

    protected void engineUpdate(byte b) throws SignatureException {
      signature.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      signature.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
      return signature.sign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      return signature.verify(sigBytes);
    }

    protected void engineSetParameter(String param, Object value) {
      signature.setParameter(param, value);
    }

    protected Object engineGetParameter(String param) {
      return signature.getParameter(param);
    }
  }

  public static final class SHA1 extends ECDSA {
    public SHA1() {
      super("SHA1withECDSA");
    }
  }

  public static final class SHA224 extends ECDSA {
    public SHA224() {
      super("SHA224withECDSA");
    }
  }

  public static final class SHA256 extends ECDSA {
    public SHA256() {
      super("SHA256withECDSA");
    }
  }

  public static final class SHA384 extends ECDSA {
    public SHA384() {
      super("SHA384withECDSA");
    }
  }

  public static final class SHA512 extends ECDSA {
    public SHA512() {
      super("SHA512withECDSA");
    }
  }

  public static final class RIPEMD160 extends ECDSA {
    public RIPEMD160() {
      super("RIPEMD160withECDSA");
    }
  }
}
