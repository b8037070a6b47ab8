/*
 * Checks that registering the XSecProvider also makes a provider named IAIK available, that the
 * DOM factories are the provider's own classes, and that its algorithm table answers JCA lookups
 * made with XML Security URIs.
 */
package iaik.xml.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.xml.crypto.dsig.TransformService;

import org.junit.Test;

public class XSecProviderTest extends TestSupport {

  @Test
  public void registersProviderAndFactories() throws Exception {
    assertNotNull(Security.getProvider(XSecProvider.NAME));
    assertNotNull(Security.getProvider("IAIK"));
    assertEquals(iaik.xml.crypto.dsig.XMLSignatureFactory.class, sfac.getClass());
    assertEquals(iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory.class, kfac.getClass());
    assertEquals(iaik.xml.crypto.enc.XMLEncryptionFactory.class, efac.getClass());
  }

  @Test
  public void algorithmTableAnswersUriLookups() throws Exception {
    String p = XSecProvider.NAME;
    // Digesting no input gives 32 bytes, the SHA-256 output length.
    assertEquals(32, MessageDigest.getInstance("http://www.w3.org/2001/04/xmlenc#sha256", p).digest().length);
    assertNotNull(Signature.getInstance(RSA_SHA256, p));
    assertNotNull(Signature.getInstance("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", p));
    assertNotNull(Mac.getInstance("http://www.w3.org/2000/09/xmldsig#hmac-sha1", p));
    // URL-encoded because Cipher treats slashes as separators between algorithm, mode and padding.
    assertNotNull(Cipher.getInstance(URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), p));
    // KeyFactory also answers to a signature URI.
    assertNotNull(KeyFactory.getInstance("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", p));
    assertNotNull(TransformService.getInstance("http://www.w3.org/2000/09/xmldsig#enveloped-signature", "DOM", p));
  }
}
