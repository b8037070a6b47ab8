/*
 * Checks that KeySelectorImpl, given an EncryptedData whose KeyInfo holds an EncryptedKey, unwraps
 * the data key itself and decrypts with it. The test overrides only the plain select hook, which
 * returns the RSA private key-encryption key. The EncryptedKey is encrypted first so that it can
 * be embedded in the data's KeyInfo.
 */
package iaik.xml.crypto.utils;

import static iaik.xml.crypto.enc.EncryptedDataTest.ORDER;
import static iaik.xml.crypto.enc.EncryptedDataTest.decrypt;
import static iaik.xml.crypto.enc.EncryptedDataTest.encrypt;
import static iaik.xml.crypto.enc.EncryptedDataTest.item;
import static iaik.xml.crypto.enc.EncryptedDataTest.key;
import static iaik.xml.crypto.enc.EncryptedDataTest.method;
import static org.junit.Assert.assertEquals;

import iaik.xml.crypto.TestSupport;

import java.security.Key;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.junit.Test;
import org.w3c.dom.Document;

public class EncryptedKeySelectionTest extends TestSupport {

  /** KeySelectorImpl decrypts the EncryptedKey in the KeyInfo; the key-encryption key comes from its hook. */
  @Test
  public void keySelectorDecryptsWithTheKeyCarriedInKeyInfo() throws Exception {
    Document doc = parse(ORDER);
    String plain = serialize(doc);
    SecretKey dataKey = key("AES", 16);
    // The EncryptedKey's own KeyInfo names only "recipient"; the hook below ignores it and always
    // returns the RSA private key.
    EncryptedKey ek = efac.newEncryptedKey(new ToBeEncryptedKey(dataKey), method("rsa-oaep-mgf1p"),
        kfac.newKeyInfo(Collections.singletonList(kfac.newKeyName("recipient"))), null, null, null, null, null);
    ek.encrypt(new DOMEncryptContext(rsa().getPublic()));
    // The same dataKey encrypts the item, so decryption succeeds only if the selector unwraps
    // exactly this key.
    encrypt(new DOMToBeEncryptedXML(item(doc), null), "aes128-cbc", kfac.newKeyInfo(Collections.singletonList(ek)), dataKey);
    final Key kek = rsa().getPrivate();
    KeySelector ks = new KeySelectorImpl() {
      protected KeySelectorResult select(KeySelector.Purpose purpose, AlgorithmMethod alg, XMLCryptoContext ctx) {
        return new KeySelectorResultImpl(kek);
      }
    };
    assertEquals(plain, serialize(decrypt(doc, ks)));
  }
}
