// Stand-in (ECC library, newer API): the library's JCA provider. EC key pairs (public keys are
// iaik.security.ec.common.ECPublicKey), an EC key factory, ECDSA signatures and ECDH, all handed on to
// BouncyCastle (which, unlike the JDK 17 SunEC, also covers binary and other non-NIST curves).
package iaik.security.ec.provider;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public final class ECCelerate extends Provider {

  private static final long serialVersionUID = 1L;

  private static final String NAME = "IAIK_EC";

  public ECCelerate() {
    super(NAME, 1.0, "EC key pairs, key factory, ECDSA and ECDH (handed on to BouncyCastle)");
    String c = ECCelerate.class.getName();
    put("KeyPairGenerator.EC", c + "$KeyPairGen");
    put("Alg.Alias.KeyPairGenerator.ECDSA", "EC");
    put("KeyFactory.EC", c + "$Factory");
    put("Alg.Alias.KeyFactory.ECDSA", "EC");
    put("Signature.ECDSA", c + "$SHA1");
    put("Alg.Alias.Signature.SHA1withECDSA", "ECDSA");
    put("Signature.SHA224withECDSA", c + "$SHA224");
    put("Signature.SHA256withECDSA", c + "$SHA256");
    put("Signature.SHA384withECDSA", c + "$SHA384");
    put("Signature.SHA512withECDSA", c + "$SHA512");
    put("Signature.RIPEMD160withECDSA", c + "$RIPEMD160");
    put("KeyAgreement.ECDH", c + "$ECDH");
  }

  /**
   * Registers the provider at position 1, unless a provider of its name is registered, so that default
   * lookups of EC algorithms reach it before the JDK's SunEC (which accepts binary-curve keys at init and
   * fails when signing).
   */
  public static void addAsProvider() {
    if (Security.getProvider(NAME) == null) {
      Security.insertProviderAt(new ECCelerate(), 1);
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

  /** Any EC key as BouncyCastle key; keys of other EC classes are taken by their X.509 / PKCS#8 encoding. */
  static Key toBc(Key key) throws InvalidKeyException {
    KeyFactory kf = bcKeyFactory();
    if (key instanceof java.security.interfaces.ECKey || key == null) {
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
    throw new InvalidKeyException("Not an EC key: " + key.getClass().getName());
  }

  /** Parameters for BouncyCastle; named curves as ECNamedCurveSpec so that key encodings use the OID. */
  static java.security.spec.ECParameterSpec toBcSpec(ECParameterSpec spec) {
    if (spec.getOID() == null) {
      return spec;
    }
    String name = ECNamedCurveTable.getName(new ASN1ObjectIdentifier(spec.getOID()));
    return new ECNamedCurveSpec(name != null ? name : spec.getOID(), spec.getCurve(), spec.getGenerator(),
        spec.getOrder(), BigInteger.valueOf(spec.getCofactor()));
  }

  /** Any EC parameters as this library's parameters, keeping the curve OID where one can be found. */
  static ECParameterSpec toSpec(java.security.spec.ECParameterSpec spec) throws GeneralSecurityException {
    if (spec instanceof ECParameterSpec) {
      return (ECParameterSpec) spec;
    }
    java.security.spec.EllipticCurve c = spec.getCurve();
    Field field;
    if (c.getField() instanceof ECFieldFp) {
      field = PrimeFieldByPrimeFactory.getField(((ECFieldFp) c.getField()).getP());
    } else if (c.getField() instanceof ECFieldF2m) {
      field = BinaryFieldByIrreducibleFactory.getField(((ECFieldF2m) c.getField()).getReductionPolynomial());
    } else {
      throw new InvalidAlgorithmParameterException("Unsupported field type.");
    }
    EllipticCurve curve = EllipticCurve.getCurve(field, c.getA(), c.getB(), spec.getOrder(), c.getSeed());
    return ECParameterSpec.getParameterSpec(curve, spec.getGenerator(), spec.getOrder(), spec.getCofactor(),
        oidOf(spec), null);
  }

  private static String oidOf(java.security.spec.ECParameterSpec spec) {
    String name = null;
    if (spec instanceof ECNamedCurveSpec) {
      name = ((ECNamedCurveSpec) spec).getName();
    } else if (spec.getClass() != java.security.spec.ECParameterSpec.class) {
      // a provider's own named-curve class (as the JDK's); plain ECParameterSpec stays explicit
      try {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(spec);
        name = ap.getParameterSpec(ECGenParameterSpec.class).getName();
      } catch (Exception e) {
        return null; // not a curve the default EC parameters know by name
      }
    }
    if (name == null) {
      return null;
    }
    ASN1ObjectIdentifier oid = ECNamedCurveTable.getOID(name);
    if (oid == null) {
      oid = ASN1ObjectIdentifier.tryFromID(name); // the name may be the OID itself
      if (oid != null && ECNamedCurveTable.getByOID(oid) == null) {
        oid = null;
      }
    }
    return oid == null ? null : oid.getId();
  }

  static ECPublicKey toPublicKey(java.security.interfaces.ECPublicKey key) throws GeneralSecurityException {
    if (key instanceof ECPublicKey) {
      return (ECPublicKey) key;
    }
    try {
      return new ECPublicKey(toSpec(key.getParams()), key.getW());
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /** Key pairs on a named curve (by ECGenParameterSpec or bit size: P-n, else B-n) or explicit parameters. */
  public static final class KeyPairGen extends KeyPairGeneratorSpi {

    private ECParameterSpec spec;

    private SecureRandom random;

    public void initialize(int keysize, SecureRandom random) {
      ECParameterSpec s = ECStandardizedParameterFactory.getParametersByName("P-" + keysize);
      if (s == null) {
        s = ECStandardizedParameterFactory.getParametersByName("B-" + keysize);
      }
      if (s == null) {
        throw new InvalidParameterException("No standard curve of " + keysize + " bits.");
      }
      this.spec = s;
      this.random = random;
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      ECParameterSpec s;
      if (params instanceof ECGenParameterSpec) {
        String name = ((ECGenParameterSpec) params).getName();
        s = ECStandardizedParameterFactory.getParametersByName(name);
        if (s == null) {
          s = ECStandardizedParameterFactory.getParametersByOID(name);
        }
        if (s == null) {
          throw new InvalidAlgorithmParameterException("Unknown curve: " + name);
        }
      } else if (params instanceof java.security.spec.ECParameterSpec) {
        try {
          s = toSpec((java.security.spec.ECParameterSpec) params);
        } catch (GeneralSecurityException e) {
          throw new InvalidAlgorithmParameterException(e.getMessage());
        }
      } else {
        throw new InvalidAlgorithmParameterException("ECParameterSpec or ECGenParameterSpec expected.");
      }
      this.spec = s;
      this.random = random;
    }

    public KeyPair generateKeyPair() {
      if (spec == null) {
        initialize(256, new SecureRandom());
      }
      try {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC.PROVIDER);
        if (random != null) {
          kpg.initialize(toBcSpec(spec), random);
        } else {
          kpg.initialize(toBcSpec(spec));
        }
        KeyPair kp = kpg.generateKeyPair();
        return new KeyPair(new ECPublicKey(spec, ((java.security.interfaces.ECPublicKey) kp.getPublic()).getW()),
            kp.getPrivate());
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  /** Public keys become ECPublicKey of this library; private keys are BouncyCastle's. */
  public static final class Factory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      try {
        if (keySpec instanceof ECPublicKeySpec) {
          ECPublicKeySpec s = (ECPublicKeySpec) keySpec;
          return new ECPublicKey(toSpec(s.getParams()), s.getW());
        }
        return toPublicKey((java.security.interfaces.ECPublicKey) bcKeyFactory().generatePublic(keySpec));
      } catch (GeneralSecurityException e) {
        throw new InvalidKeySpecException(e.getMessage(), e);
      } catch (IllegalArgumentException e) {
        throw new InvalidKeySpecException(e.getMessage(), e);
      }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      return bcKeyFactory().generatePrivate(keySpec);
    }

    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
      if (key instanceof java.security.interfaces.ECPublicKey) {
        try {
          ECPublicKey k = toPublicKey((java.security.interfaces.ECPublicKey) key);
          if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
            return new ECPublicKeySpec(k.getW(), k.getParams());
          }
          if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
            return new X509EncodedKeySpec(k.getEncoded());
          }
        } catch (GeneralSecurityException e) {
          throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Unsupported key spec: " + keySpec.getName());
      }
      try {
        return bcKeyFactory().getKeySpec(toBc(key), keySpec);
      } catch (InvalidKeyException e) {
        throw new InvalidKeySpecException(e.getMessage(), e);
      }
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      if (key instanceof java.security.interfaces.ECPublicKey) {
        try {
          return toPublicKey((java.security.interfaces.ECPublicKey) key);
        } catch (GeneralSecurityException e) {
          throw new InvalidKeyException(e.getMessage(), e);
        }
      }
      Key k = toBc(key);
      if (k instanceof java.security.interfaces.ECPublicKey) {
        return engineTranslateKey(k);
      }
      return k;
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

  /** ECDH: the shared secret is the x coordinate of the product point. */
  public static final class ECDH extends KeyAgreementSpi {

    private final KeyAgreement agreement;

    public ECDH() {
      try {
        agreement = KeyAgreement.getInstance("ECDH", BC.PROVIDER);
      } catch (NoSuchAlgorithmException e) {
        throw new ProviderException(e);
      }
    }

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
      agreement.init(toBc(key), random);
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      agreement.init(toBc(key), params, random);
    }

    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
      return agreement.doPhase(toBc(key), lastPhase);
    }

    protected byte[] engineGenerateSecret() {
      return agreement.generateSecret();
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
      return agreement.generateSecret(sharedSecret, offset);
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
      return agreement.generateSecret(algorithm);
    }
  }
}
