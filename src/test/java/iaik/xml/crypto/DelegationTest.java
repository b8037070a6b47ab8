/*
 * Checks that XSecProvider hands an algorithm to a delegation provider, either for every purpose
 * or for one purpose only. It does so by pointing delegates at providers that lack the algorithm
 * and matching the lookup failure in the exception message. Each test sets the late-instantiation
 * system property first, and the tear-down clears it and resets delegation of all three
 * algorithms, so one test's settings can't leak into the next. Signatures go through TestSupport's
 * signing and validation helpers; ciphers and key factories go straight through JCA lookups on the
 * provider.
 */
package iaik.xml.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.XSecProvider.Purpose.CipherPurpose;
import iaik.xml.crypto.XSecProvider.Purpose.KeyFactoryPurpose;
import iaik.xml.crypto.XSecProvider.Purpose.SignaturePurpose;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.DigestMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.w3c.dom.Document;

public class DelegationTest extends TestSupport {

  /**
   * Delegation keys are the JCA service type and the algorithm joined by a dot.
   */
  static final String SIG = "Signature.SHA256withRSA", CIPHER = "Cipher.AES/CBC/ISO10126Padding",
      KEYS = "KeyFactory.RSA", LATE = "iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation";

  @Before
  public void late() {
    System.setProperty(LATE, "true");
  }

  @After
  public void clear() {
    System.clearProperty(LATE);
    // Runs after every test, even a failing one, so a delegate set mid-test doesn't affect later
    // tests.
    for (String alg : new String[] { SIG, CIPHER, KEYS }) XSecProvider.setDelegationProvider(alg, null, null);
  }

  static Document sign() throws Exception {
    // Enveloped RSA-SHA256 signature over the order document with the shared RSA key; it throws if
    // the signature engine can't be found.
    return signOrder(sfac.newSignatureMethod(RSA_SHA256, null), sfac.newDigestMethod(DigestMethod.SHA256, null),
        rsa().getPrivate());
  }

  /** The delegate is looked up in a provider that lacks the algorithm: the message names them. */
  static void assertLookedUpIn(String message, ThrowingRunnable run) {
    // Only a RuntimeException or a subclass counts; any other throwable, or none at all, fails the
    // assertion. The message is passed as the assertion text, so a mismatch shows what was
    // actually thrown.
    String m = assertThrows(RuntimeException.class, run).getMessage();
    assertTrue(m, m.contains(message));
  }

  @Test
  public void signatureDelegatedForAllPurposesAndForOne() throws Exception {
    // Signed before any delegation is set, so the later validation exercises only the verify side.
    Document doc = sign();
    XSecProvider.setDelegationProvider(SIG, "SunJCE");   // has no SHA256withRSA
    assertEquals("SunJCE", XSecProvider.getDelegationProvider(SIG));
    // With SunJCE as delegate for all purposes, verifying fails while looking up the algorithm
    // there.
    assertLookedUpIn("SHA256withRSA for provider SunJCE", () -> validate(doc, rsa().getPublic()));

    XSecProvider.setDelegationProvider(SIG, "SunRsaSign");
    // The purpose-specific delegate overrides the all-purposes one only for SIGN: VERIFY still
    // resolves to SunRsaSign, so validation passes and signing fails.
    XSecProvider.setDelegationProvider(SIG, Security.getProvider("SunJCE"), SignaturePurpose.SIGN);
    assertEquals("SunRsaSign", XSecProvider.getDelegationProvider(SIG, SignaturePurpose.VERIFY).getName());
    assertTrue(validate(doc, rsa().getPublic()));
    assertLookedUpIn("SHA256withRSA for provider SunJCE", () -> sign());

    // Clearing the SIGN entry leaves null for that purpose, and signing works again.
    XSecProvider.setDelegationProvider(SIG, null, SignaturePurpose.SIGN);
    assertNull(XSecProvider.getDelegationProvider(SIG, SignaturePurpose.SIGN));
    assertTrue(validate(sign(), rsa().getPublic()));
  }

  @Test
  public void cipherAndKeyFactoryDelegatedForOnePurpose() throws Exception {
    // Cipher.getInstance splits a transformation at slashes into algorithm, mode and padding, so
    // the URI is URL-encoded to stay one name.
    String aes = URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc", "UTF-8");
    SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
    XSecProvider.setDelegationProvider(CIPHER, "SunJCE");
    XSecProvider.setDelegationProvider(CIPHER, Security.getProvider("SunRsaSign"), CipherPurpose.DECRYPT);
    // Encryption init succeeds under the all-purposes delegate; only decryption is sent to
    // SunRsaSign, which has no AES/CBC.
    Cipher.getInstance(aes, XSecProvider.NAME).init(Cipher.ENCRYPT_MODE, key);
    assertLookedUpIn("AES/CBC", () -> Cipher.getInstance(aes, XSecProvider.NAME).init(Cipher.DECRYPT_MODE, key));

    XSecProvider.setDelegationProvider(KEYS, "SunRsaSign");
    XSecProvider.setDelegationProvider(KEYS, Security.getProvider("SunJCE"), KeyFactoryPurpose.PUBLIC);
    // The key factory is looked up by the signature URI; private keys go through SunRsaSign, while
    // public keys go through SunJCE, which fails.
    KeyFactory.getInstance(RSA_SHA256, XSecProvider.NAME)
        .generatePrivate(new PKCS8EncodedKeySpec(rsa().getPrivate().getEncoded()));
    assertLookedUpIn("RSA for provider SunJCE", () -> KeyFactory.getInstance(RSA_SHA256, XSecProvider.NAME)
        .generatePublic(new X509EncodedKeySpec(rsa().getPublic().getEncoded())));
  }
}
