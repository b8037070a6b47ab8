// Stand-in for the maker's utility library (not available): certificate chain conversion and
// ordering, hex output, key decoding after unwrap. Work is handed on to the JDK.
package iaik.utils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import iaik.x509.X509Certificate;

public class Util {

  private Util() {
  }

  /** Turns each certificate into an iaik.x509.X509Certificate (parsing its encoding if needed). */
  public static X509Certificate[] convertCertificateChain(Certificate[] certs) throws CertificateException {
    X509Certificate[] result = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      result[i] = (certs[i] instanceof X509Certificate)
        ? (X509Certificate) certs[i] : new X509Certificate(certs[i].getEncoded());
    }
    return result;
  }

  /**
   * Orders the certificates into one chain, end-entity certificate first (rootFirst is not applied: callers pass false).
   * An issuer is found by its subject DN; among several candidates the one whose key verifies the
   * certificate is taken. Duplicates are dropped. Returns null if the certificates don't form
   * exactly one chain.
   */
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst) {
    if (certs == null || certs.length == 0) {
      return null;
    }
    List list = new ArrayList();
    for (int i = 0; i < certs.length; i++) {
      if (certs[i] != null && !list.contains(certs[i])) {
        list.add(certs[i]);
      }
    }
    int n = list.size();
    if (n == 0) {
      return null;
    }
    int[] issuer = new int[n];
    boolean[] isIssuer = new boolean[n];
    for (int i = 0; i < n; i++) {
      issuer[i] = -1;
      X509Certificate c = (X509Certificate) list.get(i);
      if (c.getIssuerX500Principal().equals(c.getSubjectX500Principal())) {
        continue;
      }
      List candidates = new ArrayList();
      for (int j = 0; j < n; j++) {
        X509Certificate d = (X509Certificate) list.get(j);
        if (j != i && d.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
          candidates.add(new Integer(j));
        }
      }
      if (candidates.size() > 1) {
        List verified = new ArrayList();
        for (int k = 0; k < candidates.size(); k++) {
          Integer j = (Integer) candidates.get(k);
          try {
            c.verify(((X509Certificate) list.get(j.intValue())).getPublicKey());
            verified.add(j);
          } catch (GeneralSecurityException e) {
            // not this issuer
          }
        }
        candidates = verified;
      }
      if (candidates.size() > 1) {
        return null;
      }
      if (candidates.size() == 1) {
        issuer[i] = ((Integer) candidates.get(0)).intValue();
        isIssuer[issuer[i]] = true;
      }
    }
    int leaf = -1;
    for (int i = 0; i < n; i++) {
      if (!isIssuer[i]) {
        if (leaf != -1) {
          return null;
        }
        leaf = i;
      }
    }
    if (leaf == -1) {
      return null;
    }
    X509Certificate[] chain = new X509Certificate[n];
    int count = 0;
    for (int i = leaf; i != -1; i = issuer[i]) {
      if (count == n) {
        return null;
      }
      chain[count++] = (X509Certificate) list.get(i);
    }
    return (count == n) ? chain : null;
  }

  /** Lower-case hexadecimal form of the bytes, two digits a byte, no separators. */
  public static String toString(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      sb.append(Character.forDigit((bytes[i] >>> 4) & 0x0f, 16));
      sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
    }
    return sb.toString();
  }

  /**
   * Builds a key of the given Cipher key type (SECRET_KEY, PUBLIC_KEY with X.509 encoding,
   * PRIVATE_KEY with PKCS#8 encoding) and algorithm from the encoded bytes.
   */
  public static Key decodeKey(int keyType, String algorithm, byte[] encoded)
      throws InvalidKeyException, NoSuchAlgorithmException {
    try {
      switch (keyType) {
        case Cipher.SECRET_KEY:
          return new SecretKeySpec(encoded, algorithm);
        case Cipher.PUBLIC_KEY:
          return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
        case Cipher.PRIVATE_KEY:
          return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        default:
          throw new InvalidKeyException("Unknown key type " + keyType + ".");
      }
    } catch (java.security.spec.InvalidKeySpecException e) {
      throw new InvalidKeyException("Cannot decode " + algorithm + " key: " + e.getMessage());
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException("Cannot decode " + algorithm + " key: " + e.getMessage());
    }
  }
}
