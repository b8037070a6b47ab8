package iaik.xml.crypto.enc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptedDataTest extends TestSupport {

  public static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
  public static final String ORDER = "<order xmlns:p=\"urn:p\" id=\"o1\"><item sku=\"42\"><p:name>Widget</p:name>"
      + "</item><note>hi &amp; bye</note></order>";
  static final byte[] OCTETS = "octets \u00e4\u0000\u00ff".getBytes();

  public static SecretKey key(String alg, int len) {
    byte[] b = new byte[len];
    Arrays.fill(b, (byte) len);
    return new SecretKeySpec(b, alg);
  }

  public static EncryptionMethod method(String uri) throws Exception {
    return efac.newEncryptionMethod(uri.indexOf(':') < 0 ? XENC + uri : uri, null, null);
  }

  public static Element item(Document doc) {
    return (Element) doc.getElementsByTagName("item").item(0);
  }

  public static Element encryptedData(Document doc) {
    return (Element) doc.getElementsByTagNameNS(XENC, "EncryptedData").item(0);
  }

  /** Encrypts in place; the EncryptedData takes the place of what it encrypts. */
  public static void encrypt(ToBeEncrypted tbe, String alg, KeyInfo ki, SecretKey key) throws Exception {
    efac.newEncryptedData(tbe, method(alg), ki, null, null).encrypt(new DOMEncryptContext(key));
  }

  /** Reads the document's EncryptedData back from its text and decrypts it in place. */
  public static Document decrypt(Document doc, KeySelector ks) throws Exception {
    Document d = parse(serialize(doc));
    DOMDecryptContext c = new DOMDecryptContext(ks, encryptedData(d));
    ((EncryptedData) efac.unmarshalEncryptedType(c)).decryptAndReplace(c);
    return d;
  }

  static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1;) out.write(b);
    return out.toByteArray();
  }

  @Test
  public void elementIsEncryptedInPlaceAndDecryptedBack() throws Exception {
    Document doc = parse(ORDER);
    String plain = serialize(doc);
    encrypt(new DOMToBeEncryptedXML(item(doc), null), "aes128-cbc", null, key("AES", 16));
    assertEquals(XENC + "Element", encryptedData(doc).getAttribute("Type"));
    assertEquals("order", encryptedData(doc).getParentNode().getNodeName());
    assertFalse(serialize(doc).contains("Widget"));
    assertEquals(plain, serialize(decrypt(doc, KeySelector.singletonKeySelector(key("AES", 16)))));
  }

  @Test
  public void contentIsEncryptedInPlaceAndDecryptedBack() throws Exception {
    Document doc = parse(ORDER);
    String plain = serialize(doc);
    encrypt(new DOMToBeEncryptedXML(item(doc).getChildNodes(), null),
        "http://www.w3.org/2001/04/xmldsig-more#arcfour", null, key("ARCFOUR", 16));
    assertEquals(XENC + "Content", encryptedData(doc).getAttribute("Type"));
    assertEquals(item(doc), encryptedData(doc).getParentNode());
    assertEquals(plain, serialize(decrypt(doc, KeySelector.singletonKeySelector(key("ARCFOUR", 16)))));
  }

  @Test
  public void documentElementIsEncryptedInPlaceAndDecryptedBack() throws Exception {
    Document doc = parse(ORDER);
    String plain = serialize(doc);
    encrypt(new DOMToBeEncryptedXML(doc.getDocumentElement(), null), "tripledes-cbc", null, key("DESede", 24));
    assertEquals(encryptedData(doc), doc.getDocumentElement());
    assertEquals(plain, serialize(decrypt(doc, KeySelector.singletonKeySelector(key("DESede", 24)))));
  }

  @Test
  public void octetStreamIsEncryptedIntoParentAndDecryptedBack() throws Exception {
    Document doc = parse("<box/>");
    efac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(OCTETS), "text/plain", null),
        method("aes256-cbc"), null, null, null).encrypt(new DOMEncryptContext(key("AES", 32), doc.getDocumentElement()));
    // a selector that answers for decryption only
    KeySelector decryptOnly = new KeySelector() {
      public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext ctx)
          throws KeySelectorException {
        if (p != Purpose.DECRYPT) throw new KeySelectorException("not for " + p);
        return singletonKeySelector(key("AES", 32)).select(ki, p, m, ctx);
      }
    };
    DOMDecryptContext c = new DOMDecryptContext(decryptOnly, encryptedData(parse(serialize(doc))));
    EncryptedType et = efac.unmarshalEncryptedType(c);
    assertEquals("text/plain", et.getMimeType());
    assertArrayEquals(OCTETS, read(et.decrypt(c)));
  }

  @Test
  public void cipherReferenceDereferencesBase64CipherTextWithItsTransforms() throws Exception {
    Document doc = parse("<box><stash Id=\"c1\"/></box>");
    EncryptedData ed = efac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(OCTETS)),
        method("aes128-cbc"), null, null, null, efac.newCipherReference("#c1", Collections.singletonList(
            sfac.newTransform(Transform.BASE64, (TransformParameterSpec) null))));
    ed.encrypt(new DOMEncryptContext(key("AES", 16), doc.getDocumentElement()));
    doc.getDocumentElement().getFirstChild().setTextContent(Base64.getEncoder().encodeToString(read(ed.getCipherText())));
    Document d = parse(serialize(doc));
    DOMDecryptContext c = new DOMDecryptContext(key("AES", 16), encryptedData(d));
    c.setIdAttributeNS((Element) d.getDocumentElement().getFirstChild(), null, "Id");
    assertArrayEquals(OCTETS, read(efac.unmarshalEncryptedType(c).decrypt(c)));
  }

  @Test
  public void encryptionPropertiesAreMarshalledAndReadBack() throws Exception {
    Document doc = parse(ORDER);
    Element stamp = doc.createElementNS("urn:p", "p:stamp");
    stamp.setTextContent("2024-05-01");
    Attr lang = doc.createAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang");
    lang.setValue("en");
    EncryptionProperty p = efac.newEncryptionProperty(Collections.singletonList(new DOMStructure(stamp)),
        "#ed1", "p1", Collections.singletonMap("lang", lang));
    efac.newEncryptedData(new DOMToBeEncryptedXML(item(doc), null), method("aes128-cbc"), null,
        efac.newEncryptionProperties(Collections.singletonList(p), "ps1"), "ed1")
        .encrypt(new DOMEncryptContext(key("AES", 16)));
    EncryptedType et = efac.unmarshalEncryptedType(new DOMDecryptContext(key("AES", 16), encryptedData(parse(serialize(doc)))));
    assertEquals("ed1", et.getId());
    EncryptionProperties ps = et.getEncryptionProperties();
    assertEquals("ps1", ps.getId());
    EncryptionProperty q = (EncryptionProperty) ps.getProperties().get(0);
    assertEquals("p1", q.getId());
    assertEquals("#ed1", q.getTarget());
    assertEquals("en", ((Attr) q.getAttributes().get("lang")).getValue());
    assertEquals("2024-05-01", ((DOMStructure) q.getContent().get(0)).getNode().getTextContent());
  }

  @Test
  public void wrongKeyFailsToDecrypt() throws Exception {
    Document doc = parse(ORDER);
    encrypt(new DOMToBeEncryptedXML(item(doc), null), "aes128-cbc", null, key("AES", 16));
    try {
      decrypt(doc, KeySelector.singletonKeySelector(new SecretKeySpec(new byte[16], "AES")));
      fail("decrypted with a wrong key");
    } catch (Exception expected) {
    }
  }

  /** One cipher instance encrypts, then decrypts, taking the IV from the cipher text again. */
  @Test
  public void blockCipherDecryptsAfterEncryptingOnTheSameInstance() throws Exception {
    Cipher c = Cipher.getInstance(URLEncoder.encode(XENC + "aes128-cbc", "UTF-8"), XSecProvider.NAME);
    c.init(Cipher.ENCRYPT_MODE, key("AES", 16));
    byte[] cipherText = c.doFinal(OCTETS);
    c.init(Cipher.DECRYPT_MODE, key("AES", 16));
    assertArrayEquals(OCTETS, c.doFinal(cipherText));
  }
}
