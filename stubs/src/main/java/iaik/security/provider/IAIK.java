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

  public IAIK() {
    super("IAIK", version, "Stand-in: JDK and BouncyCastle algorithms under the names the XML library asks for");
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        // Macs accepting the HMACParameterSpec that HMACProxyMac hands on (the JDK's reject it)
        put("Mac.HMAC/SHA", P + "DelegatingMac$HmacSHA1");
        put("Alg.Alias.Mac.HMAC/SHA1", "HMAC/SHA");
        put("Mac.HmacSHA224", P + "DelegatingMac$HmacSHA224");
        put("Alg.Alias.Mac.HMAC/SHA224", "HmacSHA224");
        put("Mac.HmacSHA256", P + "DelegatingMac$HmacSHA256");
        put("Alg.Alias.Mac.HMAC/SHA256", "HmacSHA256");
        put("Mac.HmacSHA384", P + "DelegatingMac$HmacSHA384");
        put("Alg.Alias.Mac.HMAC/SHA384", "HmacSHA384");
        put("Mac.HmacSHA512", P + "DelegatingMac$HmacSHA512");
        put("Alg.Alias.Mac.HMAC/SHA512", "HmacSHA512");
        put("Mac.HmacMD5", P + "DelegatingMac$HmacMD5");
        put("Alg.Alias.Mac.HMAC/MD5", "HmacMD5");
        put("Mac.HmacRipeMd160", P + "DelegatingMac$HmacRipeMd160");
        put("Alg.Alias.Mac.HMAC/RIPEMD160", "HmacRipeMd160");

        put("MessageDigest.RIPEMD160", P + "DelegatingMessageDigest$RipeMd160");

        put("Signature.RIPEMD160withRSA", P + "DelegatingSignature$RipeMd160WithRSA");
        // ECDSA on every curve, binary ones too (the JDK's SunEC signs on P-256/384/521 only)
        put("Signature.ECDSA", P + "DelegatingSignature$ECDSA");
        put("Signature.SHA224withECDSA", P + "DelegatingSignature$Sha224WithECDSA");
        put("Signature.SHA256withECDSA", P + "DelegatingSignature$Sha256WithECDSA");
        put("Signature.SHA384withECDSA", P + "DelegatingSignature$Sha384WithECDSA");
        put("Signature.SHA512withECDSA", P + "DelegatingSignature$Sha512WithECDSA");
        put("Signature.RIPEMD160withECDSA", P + "DelegatingSignature$RipeMd160WithECDSA");

        put("Cipher.RSA/ECB/OAEP", P + "RSAOaepCipher");
        put("Cipher.Camellia", P + "DelegatingCipher$Camellia");
        // the data ciphers of AESProxyCipher, DESedeProxyCipher, ARCFourProxyCipher, taking keys of any name
        put("Cipher.AES/CBC/ISO10126Padding", P + "DelegatingCipher$AES");
        put("Cipher.DESede/CBC/ISO10126Padding", P + "DelegatingCipher$DESede");
        put("Cipher.ARCFOUR/ECB/NoPadding", P + "DelegatingCipher$ARCFour");

        put("KeyFactory.ECDSA", P + "DelegatingKeyFactory$ECDSA");
        put("KeyFactory.ESDH", "iaik.security.dh.ESDHKeyFactory");
        put("KeyAgreement.ESDH", P + "DelegatingKeyAgreement$ESDH");

        put("CertificateFactory.X.509", P + "X509CertificateFactory");
        put("Alg.Alias.CertificateFactory.X509", "X.509");
        return null;
      }
    });
  }

  /** Inserts a new IAIK provider at position 1 unless one is installed already. */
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
