// Stand-in (ECC library, newer API): the library's JCA provider, with EC key pairs (public keys are
// iaik.security.ec.common.ECPublicKey) computed by BouncyCastle (which, unlike the JDK 17 SunEC, also
// covers binary and other non-NIST curves). ECDSA signatures are the "IAIK" provider's.
package iaik.security.ec.provider;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;
import iaik.security.provider.IAIK;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public final class ECCelerate extends Provider {

  private static final long serialVersionUID = 1L;

  private static final String NAME = "IAIK_EC";

  public ECCelerate() {
    super(NAME, 1.0, "EC key pairs (computed by BouncyCastle)");
    put("KeyPairGenerator.ECDSA", ECCelerate.class.getName() + "$KeyPairGen");
  }

  /**
   * Registers the provider (last, so that it takes no algorithm over from the JDK's providers) unless a
   * provider of its name is registered.
   */
  public static void addAsProvider() {
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new ECCelerate());
    }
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
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", IAIK.target("BC"));
        kpg.initialize(toBcSpec(spec), random);
        KeyPair kp = kpg.generateKeyPair();
        return new KeyPair(new ECPublicKey(spec, ((java.security.interfaces.ECPublicKey) kp.getPublic()).getW()),
            kp.getPrivate());
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }
}
