// Stand-in (ECC library, older API): the library's JCA provider: ECDSA key pairs (iaik.security.ecc.ecdsa
// keys), computed by BouncyCastle. ECDSA signatures are the "IAIK" provider's.
package iaik.security.ecc.provider;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.security.provider.IAIK;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.util.BigIntegers;

/**
 * Registers only a KeyPairGenerator for "ECDSA". toParameter maps JDK parameters back: it looks a
 * named curve up by name, then by OID, and otherwise copies explicit GF(p) or GF(2^m) values.
 * KeyPairGen takes its parameters from a bit size (it tries "P-n", then "B-n"), from a curve name
 * or OID, or from either kind of spec. generateKeyPair falls back to 256 bits when not initialized
 * and draws s in [1, r−1]. It gets W = s·G by decoding the private key's PKCS#8 encoding through
 * the EC KeyFactory of IAIK.target("BC"), then rebuilds W as a checked point.
 */
public final class ECCProvider extends Provider {

  private static final long serialVersionUID = 1L;

  private static final String NAME = "IAIK_ECC";

  public ECCProvider() {
    super(NAME, 1.0, "ECDSA key pairs (computed by BouncyCastle)");
    String c = ECCProvider.class.getName();
    put("KeyPairGenerator.ECDSA", c + "$KeyPairGen");
  }

  /** Registers the provider (last) unless a provider of its name is registered. */
  public static void addAsProvider() {
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new ECCProvider());
    }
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
        p = new ECCParameterSpec(BinaryField.toWords(((ECFieldF2m) c.getField()).getReductionPolynomial()), h,
            spec.getOrder(), BinaryField.toWords(c.getA()), BinaryField.toWords(c.getB()), BinaryField.toWords(gx),
            BinaryField.toWords(gy), null);
      } else {
        throw new ECCException("Unsupported field type.");
      }
    }
    return new ECDSAParameter(p);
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
        org.bouncycastle.math.ec.ECPoint q = ((org.bouncycastle.jce.interfaces.ECPrivateKey) KeyFactory.getInstance(
            "EC", IAIK.target("BC")).generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded())))
            .getParameters().getG().multiply(s).normalize();
        return new KeyPair(toPublicKey(params, new java.security.spec.ECPoint(q.getAffineXCoord().toBigInteger(),
            q.getAffineYCoord().toBigInteger())), privateKey);
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }
}
