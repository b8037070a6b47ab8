package iaik.xml.crypto.enc;

import static iaik.xml.crypto.enc.EncryptedDataTest.XENC;
import static iaik.xml.crypto.enc.EncryptedDataTest.key;
import static iaik.xml.crypto.enc.EncryptedDataTest.method;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestSupport;

import java.security.Key;
import java.util.Base64;
import java.util.Collections;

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

  static final SecretKey DATA_KEY = key("AES", 16);

  /** Carries DATA_KEY in an EncryptedKey marshalled into a document and returns it read back. */
  static Element carry(String alg, EncryptionMethodParameterSpec spec, Key kek) throws Exception {
    Document doc = parse("<keys/>");
    efac.newEncryptedKey(new javax.xml.crypto.enc.ToBeEncryptedKey(DATA_KEY),
        efac.newEncryptionMethod(XENC + alg, null, spec), null, null,
        Collections.singletonList(efac.newDataReference("#ed1", null)), "ek1", "order key", "bob")
        .encrypt(new DOMEncryptContext(kek, doc.getDocumentElement()));
    return (Element) parse(serialize(doc)).getDocumentElement().getFirstChild();
  }

  static Key decryptKey(Element encryptedKey, Key kek) throws Exception {
    DOMDecryptContext c = new DOMDecryptContext(kek, encryptedKey);
    return ((EncryptedKey) efac.unmarshalEncryptedType(c)).decryptKey(c, method("aes128-cbc"));
  }

  @Test
  public void rsaV15CarriesKeyWithReferenceListCarriedKeyNameAndRecipient() throws Exception {
    Element e = carry("rsa-1_5", null, rsa().getPublic());
    EncryptedKey ek = (EncryptedKey) efac.unmarshalEncryptedType(new DOMDecryptContext(rsa().getPrivate(), e));
    assertEquals("ek1", ek.getId());
    assertEquals("order key", ek.getCarriedKeyName());
    assertEquals("bob", ek.getRecipient());
    assertEquals("#ed1", ((DataReference) ek.getReferenceList().get(0)).getURI());
    assertArrayEquals(DATA_KEY.getEncoded(), decryptKey(e, rsa().getPrivate()).getEncoded());
  }

  @Test
  public void rsaOaepWithDigestMethodAndOaepParamsCarriesKey() throws Exception {
    RSAOAEPParameterSpec spec = new RSAOAEPParameterSpec(sfac.newDigestMethod(DigestMethod.SHA256, null), "label".getBytes());
    Element e = carry("rsa-oaep-mgf1p", spec, rsa().getPublic());
    assertArrayEquals(DATA_KEY.getEncoded(), decryptKey(e, rsa().getPrivate()).getEncoded());
  }

  @Test
  public void keyWrapCarriesKey() throws Exception {
    assertArrayEquals(DATA_KEY.getEncoded(), decryptKey(carry("kw-aes256", null, key("AES", 32)), key("AES", 32)).getEncoded());
  }

  @Test
  public void wrongKeyOrBrokenCheckValueIsRefused() throws Exception {
    assertRefused(carry("rsa-oaep-mgf1p", null, rsa().getPublic()), keyPair("RSA", 1024).getPrivate());
    String[][] wraps = {{"kw-aes128", "AES", "16"}, {"kw-tripledes", "DESede", "24"}};
    for (String[] w : wraps) {
      Key kek = key(w[1], Integer.parseInt(w[2]));
      Element e = carry(w[0], null, kek);
      Element cv = (Element) e.getElementsByTagNameNS(XENC, "CipherValue").item(0);
      byte[] wrapped = Base64.getMimeDecoder().decode(cv.getTextContent());
      wrapped[wrapped.length - 1] ^= 1;
      cv.setTextContent(Base64.getEncoder().encodeToString(wrapped));
      assertRefused(e, kek);
    }
  }

  static void assertRefused(Element encryptedKey, Key kek) throws Exception {
    try {
      decryptKey(encryptedKey, kek);
      fail("key decrypted");
    } catch (XMLEncryptionException expected) {
    }
  }
}
