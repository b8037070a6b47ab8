/*
 * Tests the XML Encryption EncryptedKey round trip. carry wraps the fixed AES data key under a
 * key-encryption key into a document, serializes it and parses it again. decryptKey then
 * unmarshals that element and unwraps the key, so each test checks that the key survives a full
 * marshal and parse. RSA v1.5, RSA-OAEP with parameters, and AES and Triple DES key wrap are
 * covered, along with refusal on a wrong key or a tampered cipher value. The last tests call the
 * provider's wrap ciphers directly, by their URL-encoded algorithm URI, to check array-range
 * handling and that the caller's input array is left unchanged.
 */
package iaik.xml.crypto.enc;

import static iaik.xml.crypto.enc.EncryptedDataTest.XENC;
import static iaik.xml.crypto.enc.EncryptedDataTest.key;
import static iaik.xml.crypto.enc.EncryptedDataTest.method;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XSecProvider;

import java.net.URLEncoder;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.DataReference;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptedKeyTest extends TestSupport {

  /**
   * The single data key that every carry call wraps, so each test can compare the unwrapped bytes
   * against its encoding.
   */
  static final SecretKey DATA_KEY = key("AES", 16);

  /** Carries DATA_KEY in an EncryptedKey marshalled into a document and returns it read back. */
  static Element carry(String alg, EncryptionMethodParameterSpec spec, Key kek) throws Exception {
    // The <keys/> root is the parent under which the EncryptedKey is marshalled, so after the
    // reparse the EncryptedKey is the root's first child.
    Document doc = parse("<keys/>");
    // Id ek1, CarriedKeyName "order key", Recipient "bob" and one DataReference to #ed1 are set
    // here so that the RSA v1.5 test can read them back after the reparse.
    efac.newEncryptedKey(new javax.xml.crypto.enc.ToBeEncryptedKey(DATA_KEY),
        efac.newEncryptionMethod(XENC + alg, null, spec), null, null,
        Collections.singletonList(efac.newDataReference("#ed1", null)), "ek1", "order key", "bob")
        .encrypt(new DOMEncryptContext(kek, doc.getDocumentElement()));
    // Serializing and parsing again makes every check work from the XML text rather than from the
    // DOM that the encrypt call built in memory.
    return (Element) parse(serialize(doc)).getDocumentElement().getFirstChild();
  }

  static Key decryptKey(Element encryptedKey, Key kek) throws Exception {
    DOMDecryptContext c = new DOMDecryptContext(kek, encryptedKey);
    // The unwrapped key is requested for aes128-cbc, which fits the 16-byte AES DATA_KEY.
    return ((EncryptedKey) efac.unmarshalEncryptedType(c)).decryptKey(c, method("aes128-cbc"));
  }

  @Test
  public void rsaV15CarriesKeyWithReferenceListCarriedKeyNameAndRecipient() throws Exception {
    // rsa() is called again below for the private key; the test relies on it giving the same pair
    // on each call.
    Element e = carry("rsa-1_5", null, rsa().getPublic());
    EncryptedKey ek = (EncryptedKey) efac.unmarshalEncryptedType(new DOMDecryptContext(rsa().getPrivate(), e));
    assertEquals("ek1", ek.getId());
    assertEquals("order key", ek.getCarriedKeyName());
    assertEquals("bob", ek.getRecipient());
    assertEquals("#ed1", ((DataReference) ek.getReferenceList().get(0)).getURI());
    // A second unmarshal from the same element shows that decryptKey needs nothing from the
    // unmarshal above.
    assertArrayEquals(DATA_KEY.getEncoded(), decryptKey(e, rsa().getPrivate()).getEncoded());
  }

  @Test
  public void rsaOaepWithDigestMethodAndOaepParamsCarriesKey() throws Exception {
    // OAEP with SHA-256 as the digest and the bytes of "label" as OAEPparams; both must be written
    // into the EncryptionMethod and read back for the unwrap to give the same key.
    RSAOAEPParameterSpec spec = new RSAOAEPParameterSpec(sfac.newDigestMethod(DigestMethod.SHA256, null), "label".getBytes());
    Element e = carry("rsa-oaep-mgf1p", spec, rsa().getPublic());
    assertArrayEquals(DATA_KEY.getEncoded(), decryptKey(e, rsa().getPrivate()).getEncoded());
  }

  @Test
  public void keyWrapCarriesKey() throws Exception {
    // A 32-byte AES key-encryption key for kw-aes256; key("AES", 32) is called twice and is
    // expected to give the same key both times.
    assertArrayEquals(DATA_KEY.getEncoded(), decryptKey(carry("kw-aes256", null, key("AES", 32)), key("AES", 32)).getEncoded());
  }

  @Test
  public void wrongKeyOrBrokenCheckValueIsRefused() throws Exception {
    // An unrelated 1024-bit RSA private key must raise XMLEncryptionException rather than hand
    // back a wrong key.
    assertRefused(carry("rsa-oaep-mgf1p", null, rsa().getPublic()), keyPair("RSA", 1024).getPrivate());
    // Each row gives the wrap algorithm suffix, the JCA key algorithm and the key length in bytes
    // passed to key().
    String[][] wraps = {{"kw-aes128", "AES", "16"}, {"kw-tripledes", "DESede", "24"}};
    for (String[] w : wraps) {
      Key kek = key(w[1], Integer.parseInt(w[2]));
      Element e = carry(w[0], null, kek);
      Element cv = (Element) e.getElementsByTagNameNS(XENC, "CipherValue").item(0);
      // The MIME decoder skips any line breaks that the marshalled CipherValue text may contain.
      byte[] wrapped = Base64.getMimeDecoder().decode(cv.getTextContent());
      // Flipping the lowest bit of the last wrapped byte breaks the key wrap's integrity check, so
      // even the right key-encryption key must be refused.
      wrapped[wrapped.length - 1] ^= 1;
      cv.setTextContent(Base64.getEncoder().encodeToString(wrapped));
      assertRefused(e, kek);
    }
  }

  /**
   * Passes only if decryptKey throws XMLEncryptionException; any other exception propagates and
   * fails the test, and a returned key reaches fail.
   */
  static void assertRefused(Element encryptedKey, Key kek) throws Exception {
    try {
      decryptKey(encryptedKey, kek);
      fail("key decrypted");
    } catch (XMLEncryptionException expected) {
    }
  }

  static Cipher wrapCipher(String alg, int mode, Key kek) throws Exception {
    // Looks the cipher up in XSecProvider by the XML Encryption algorithm URI, URL-encoded so that
    // it can be passed as a Cipher transformation name.
    Cipher c = Cipher.getInstance(URLEncoder.encode(XENC + alg, "UTF-8"), XSecProvider.NAME);
    c.init(mode, kek);
    return c;
  }

  /** AES-KW of a range within a longer array gives the RFC 3394 wrap of those bytes. */
  @Test
  public void aesKeyWrapOfAnArrayRange() throws Exception {
    // A 20-byte buffer with the 16 key bytes at offsets 2 to 17, so doFinal(in, 2, 16) must ignore
    // the two spare bytes at each end.
    byte[] in = new byte[20];
    System.arraycopy(DATA_KEY.getEncoded(), 0, in, 2, 16);
    // The JDK's own AESWrap cipher gives the reference wrap of the same key under the same
    // key-encryption key.
    Cipher jdk = Cipher.getInstance("AESWrap");
    jdk.init(Cipher.WRAP_MODE, key("AES", 16));
    assertArrayEquals(jdk.wrap(DATA_KEY), wrapCipher("kw-aes128", Cipher.ENCRYPT_MODE, key("AES", 16)).doFinal(in, 2, 16));
  }

  @Test
  public void tripleDesKeyWrapLeavesTheCallersInput() throws Exception {
    byte[] in = key("DESede", 24).getEncoded();
    // The wrapped result is discarded; what is checked is that in still holds the original key
    // bytes after doFinal.
    wrapCipher("kw-tripledes", Cipher.ENCRYPT_MODE, key("DESede", 24)).doFinal(in);
    assertArrayEquals(key("DESede", 24).getEncoded(), in);
  }

  @Test
  public void tripleDesKeyUnwrapOfAnArrayRange() throws Exception {
    byte[] wrapped = wrapCipher("kw-tripledes", Cipher.ENCRYPT_MODE, key("DESede", 24)).doFinal(DATA_KEY.getEncoded());
    // The wrapped bytes are copied to offset 2 with two spare bytes at each end, so the unwrap
    // must read only the given range.
    byte[] in = new byte[wrapped.length + 4];
    System.arraycopy(wrapped, 0, in, 2, wrapped.length);
    assertArrayEquals(DATA_KEY.getEncoded(),
        wrapCipher("kw-tripledes", Cipher.DECRYPT_MODE, key("DESede", 24)).doFinal(in, 2, wrapped.length));
  }

  @Test
  public void rsaOaepParametersGiveTheirSpec() throws Exception {
    // Algorithm parameters are also looked up by URI; initialising them from a spec and asking for
    // the spec back must return the same SHA-256 DigestMethod.
    AlgorithmParameters ap = AlgorithmParameters.getInstance(XENC + "rsa-oaep-mgf1p", XSecProvider.NAME);
    ap.init(new RSAOAEPParameterSpec(sfac.newDigestMethod(DigestMethod.SHA256, null)));
    assertEquals(DigestMethod.SHA256, ap.getParameterSpec(RSAOAEPParameterSpec.class).getDigestMethod().getAlgorithm());
  }
}
