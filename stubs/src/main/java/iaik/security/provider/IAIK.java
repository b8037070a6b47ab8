// Stand-in for the maker's crypto provider "IAIK" (not available), which XSecProvider installs at
// position 1. It offers, under the names the project's proxies and stand-ins ask for, only what the
// JDK lacks or serves differently, handing the work on to the JDK's providers and BouncyCastle.
package iaik.security.provider;

import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK extends Provider {

  public static final double version = 6.0;

  private static final String P = "iaik.security.provider.";

  /** BouncyCastle's own implementations, registered here directly where no translation is needed. */
  private static final String BCJ = "org.bouncycastle.jcajce.provider.";

  public IAIK() {
    super("IAIK", version, "Stand-in: JDK and BouncyCastle algorithms under the names the XML library asks for");
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        // Macs accepting the HMACParameterSpec that HMACProxyMac hands on (the JDK's reject it)
        put("Mac.HMAC/SHA", P + "DelegatingMac$HmacSHA1");
        put("Mac.HmacSHA224", P + "DelegatingMac$HmacSHA224");
        put("Mac.HmacSHA256", P + "DelegatingMac$HmacSHA256");
        put("Mac.HmacSHA384", P + "DelegatingMac$HmacSHA384");
        put("Mac.HmacSHA512", P + "DelegatingMac$HmacSHA512");
        put("Mac.HmacMD5", P + "DelegatingMac$HmacMD5");
        put("Mac.HmacRipeMd160", P + "DelegatingMac$HmacRipeMd160");

        put("MessageDigest.RIPEMD160", BCJ + "digest.RIPEMD160$Digest");

        put("Signature.RIPEMD160withRSA", BCJ + "asymmetric.rsa.DigestSignatureSpi$RIPEMD160");
        // ECDSA (DER-encoded r and s) on every curve, binary ones too (the JDK's SunEC signs on P-256/384/521
        // only); BouncyCastle reads the older ECC library's keys (no java.security.interfaces.ECKey) from
        // their encoding
        put("Signature.ECDSA", BCJ + "asymmetric.ec.SignatureSpi$ecDSA");
        put("Signature.SHA224withECDSA", BCJ + "asymmetric.ec.SignatureSpi$ecDSA224");
        put("Signature.SHA256withECDSA", BCJ + "asymmetric.ec.SignatureSpi$ecDSA256");
        put("Signature.SHA384withECDSA", BCJ + "asymmetric.ec.SignatureSpi$ecDSA384");
        put("Signature.SHA512withECDSA", BCJ + "asymmetric.ec.SignatureSpi$ecDSA512");
        put("Signature.RIPEMD160withECDSA", BCJ + "asymmetric.ec.SignatureSpi$ecDSARipeMD160");

        put("Cipher.RSA/ECB/OAEP", P + "RSAOaepCipher");
        put("Cipher.Camellia", P + "DelegatingCipher$Camellia");
        // the data ciphers of AESProxyCipher, DESedeProxyCipher, ARCFourProxyCipher, taking keys of any name
        put("Cipher.AES/CBC/ISO10126Padding", P + "DelegatingCipher$AES");
        put("Cipher.DESede/CBC/ISO10126Padding", P + "DelegatingCipher$DESede");
        put("Cipher.ARCFOUR/ECB/NoPadding", P + "DelegatingCipher$ARCFour");

        put("KeyFactory.ECDSA", P + "DelegatingKeyFactory");
        put("KeyFactory.ESDH", "iaik.security.dh.ESDHKeyFactory");

        put("CertificateFactory.X.509", P + "X509CertificateFactory");
        put("Alg.Alias.CertificateFactory.X509", "X.509");
        return null;
      }
    });
  }

  public static void addAsJDK14Provider(boolean printStatus) {
    addAsProvider(printStatus);
  }

  /** Inserts a new IAIK provider at position 1 unless one is installed already. */
  public static void addAsProvider(boolean printStatus) {
    if (Security.getProvider("IAIK") != null) {
      return;
    }
    int pos = Security.insertProviderAt(new IAIK(), 1);
    if (printStatus) {
      System.out.println("Provider IAIK registered at position " + pos);
    }
  }

  /**
   * The provider the wrappers (and the ECC library stand-ins) hand on to: "BC" (a private, not installed
   * instance) or a JDK one.
   */
  public static Provider target(String name) throws NoSuchAlgorithmException {
    if ("BC".equals(name)) {
      return BC.INSTANCE;
    }
    Provider p = Security.getProvider(name);
    if (p == null) {
      throw new NoSuchAlgorithmException("Provider " + name + " not installed");
    }
    return p;
  }

  private static final class BC {
    static final Provider INSTANCE = new BouncyCastleProvider();
  }
}
