/*
 * Tests XML Encryption key agreement. send plays the originator: it sets its private key on the
 * AgreementMethod, derives the data key against the recipient's public key, and encrypts the
 * order's item with that AgreementMethod as the KeyInfo. Each recipient side then sets its own
 * private key on the unmarshalled AgreementMethod and derives the same key from the originator's
 * public key, either inside a KeySelectorImpl hook or directly before decrypting. setPrivateKey is
 * always called before generateSecretKey. Further tests cover DH key value marshalling, refusal of
 * a missing or mismatched private key, keys for Triple DES key wrap and an unknown digest.
 */
package iaik.xml.crypto.enc.keyinfo;

import static iaik.xml.crypto.enc.EncryptedDataTest.ORDER;
import static iaik.xml.crypto.enc.EncryptedDataTest.XENC;
import static iaik.xml.crypto.enc.EncryptedDataTest.decrypt;
import static iaik.xml.crypto.enc.EncryptedDataTest.encrypt;
import static iaik.xml.crypto.enc.EncryptedDataTest.encryptedData;
import static iaik.xml.crypto.enc.EncryptedDataTest.item;
import static iaik.xml.crypto.enc.EncryptedDataTest.key;
import static iaik.xml.crypto.enc.EncryptedDataTest.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.security.dh.ESDHPublicKeySpec;
import iaik.xml.crypto.TestCerts;
import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgreementMethodTest extends TestSupport {

  /**
   * The ECDH-ES algorithm URI from the XML Encryption 1.1 namespace, written out in full.
   */
  static final String ECDH_ES = "http://www.w3.org/2009/xmlenc11#ECDH-ES";

  /**
   * Wraps one structure, such as a KeyValue, KeyName, X509Data or AgreementMethod, into a KeyInfo
   * of its own.
   */
  static KeyInfo keyInfo(XMLStructure s) {
    return kfac.newKeyInfo(Collections.singletonList(s));
  }

  /** The originator's side: derives the data key from its private and the recipient's public key, encrypts the item. */
  static Document send(AgreementMethod am, PrivateKey originator, PublicKey recipient, String alg) throws Exception {
    ((AgreementMethodImpl) am).setPrivateKey(originator);
    Document doc = parse(ORDER);
    // generateSecretKey is given method(alg) so that the derived key fits the content encryption
    // algorithm; the same alg is passed to encrypt.
    encrypt(new DOMToBeEncryptedXML(item(doc), null), alg, keyInfo(am),
        ((AgreementMethodImpl) am).generateSecretKey(method(alg), recipient));
    return doc;
  }

  /** DH with KA-Nonce and SHA-256 key derivation; the recipient derives the key in KeySelectorImpl's AgreementMethod hook. */
  @Test
  public void dhAgreementKeyIsDerivedAgainByTheRecipientsKeySelector() throws Exception {
    // Two independent 2048-bit DH pairs: a for the originator and b for the recipient.
    KeyPair a = keyPair("DH", 2048), b = keyPair("DH", 2048);
    // The originator's public key is passed through the ESDH KeyFactory, so the KeyValue is built
    // from a key of that type.
    PublicKey aPub = (PublicKey) KeyFactory.getInstance("ESDH").translateKey(a.getPublic());
    // KA-Nonce "nonce", the originator's key as a KeyValue, the recipient named "bob" and SHA-256
    // for key derivation; the recipient derives from the unmarshalled AgreementMethod, so these
    // values must survive marshalling for both keys to match.
    AgreementMethod am = efac.newAgreementMethod(XENC + "dh", "nonce".getBytes(),
        keyInfo(kfac.newKeyValue(aPub)), keyInfo(kfac.newKeyName("bob")),
        new DHKeyAgreementParameterSpec(sfac.newDigestMethod(DigestMethod.SHA256, null)));
    Document doc = send(am, a.getPrivate(), b.getPublic(), "aes256-cbc");
    // Final so that the anonymous selector below can capture the recipient's private key.
    final PrivateKey bPriv = b.getPrivate();
    KeySelector ks = new KeySelectorImpl() {
      // The AgreementMethod overload of the selection hook: it checks the recipient name, then
      // derives the key from b's private key and the public key in the originator's KeyValue.
      protected KeySelectorResult select(AgreementMethod m, KeySelector.Purpose p, AlgorithmMethod alg,
          XMLCryptoContext c) throws KeySelectorException {
        assertEquals("bob", ((KeyName) ((KeyInfo) m.getRecipientKeyInfo()).getContent().get(0)).getName());
        try {
          ((AgreementMethodImpl) m).setPrivateKey(bPriv);
          return new KeySelectorResultImpl(((AgreementMethodImpl) m).generateSecretKey((EncryptionMethod) alg,
              ((KeyValue) ((KeyInfo) m.getOriginatorKeyInfo()).getContent().get(0)).getPublicKey()));
        } catch (Exception e) {
          // Any derivation failure is wrapped so that the decryptor sees it as a
          // KeySelectorException.
          throw new KeySelectorException(e);
        }
      }
    };
    // The expected text comes from a fresh parse of ORDER, because doc has been encrypted in
    // place.
    String plain = serialize(parse(ORDER));
    assertEquals(plain, serialize(decrypt(doc, ks)));
  }

  /** ECDH on P-256, the originator known by its certificate; the recipient derives the key itself. */
  @Test
  public void ecdhAgreementKeyIsDerivedAgainFromTheOriginatorsCertificate() throws Exception {
    // P-256 pairs for originator and recipient.
    KeyPair a = keyPair("EC", 256), b = keyPair("EC", 256);
    Date now = new Date();
    // A non-CA certificate issued to TestCerts.EE by itself and signed with a's private key,
    // serial 3, key usage 0, valid from now to now.
    X509Certificate cert = TestCerts.cert(TestCerts.EE, a.getPublic(), TestCerts.EE, a.getPrivate(), 3, now, now, false, 0, null);
    // No KA-Nonce, no recipient KeyInfo and no parameters; the encrypted document is serialized
    // and parsed again so that the recipient works from XML text.
    Document doc = parse(serialize(send(efac.newAgreementMethod(ECDH_ES, null,
        keyInfo(kfac.newX509Data(Collections.singletonList(cert))), null, null), a.getPrivate(), b.getPublic(), "aes128-cbc")));
    DOMDecryptContext c = new DOMDecryptContext(b.getPrivate(), encryptedData(doc));
    EncryptedData ed = (EncryptedData) efac.unmarshalEncryptedType(c);
    // The AgreementMethod is the first entry of the unmarshalled KeyInfo; it is cast to the
    // implementation so that the private key can be set.
    AgreementMethodImpl am = (AgreementMethodImpl) ed.getKeyInfo().getContent().get(0);
    am.setPrivateKey(b.getPrivate());
    X509Data x = (X509Data) ((KeyInfo) am.getOriginatorKeyInfo()).getContent().get(0);
    // A singleton selector hands the derived key to decryptAndReplace, so no selector logic runs
    // on this path.
    c.setKeySelector(KeySelector.singletonKeySelector(
        am.generateSecretKey(ed.getEncryptionMethod(), ((X509Certificate) x.getContent().get(0)).getPublicKey())));
    ed.decryptAndReplace(c);
    assertEquals(serialize(parse(ORDER)), serialize(doc));
  }

  /** q, seed and a pgenCounter above 255 come back from an xenc:DHKeyValue as the same key. */
  @Test
  public void dhKeyValueUnmarshalsToTheMarshalledKey() throws Exception {
    DHPublicKey k = (DHPublicKey) keyPair("DH", 2048).getPublic();
    DHParameterSpec p = k.getParams();
    // y, p and g come from a generated DH key; q is taken as p >> 1, which for odd p is (p - 1) /
    // 2; the seed is the bytes of "seed" and pgenCounter is 300.
    PublicKey key = KeyFactory.getInstance("ESDH").generatePublic(
        new ESDHPublicKeySpec(k.getY(), p.getP(), p.getP().shiftRight(1), p.getG(), "seed".getBytes(), 300));
    Document doc = parse("<keys/>");
    // Marshalled with a plain DOMCryptoContext under the <keys/> root, then serialized, parsed,
    // and its first child unmarshalled as a KeyInfo.
    keyInfo(kfac.newKeyValue(key)).marshal(new DOMStructure(doc.getDocumentElement()), new DOMCryptoContext());
    Element ki = (Element) parse(serialize(doc)).getDocumentElement().getFirstChild();
    assertEquals(key, ((KeyValue) kfac.unmarshalKeyInfo(new DOMStructure(ki)).getContent().get(0)).getPublicKey());
  }

  /** Without a private key, or with one of another kind than the peer's public key, no key is derived. */
  @Test
  public void missingOrWrongTypePrivateKeyIsRefused() throws Exception {
    // No nonce, KeyInfos or parameters; only the private key differs between the two rounds.
    AgreementMethodImpl am = (AgreementMethodImpl) efac.newAgreementMethod(XENC + "dh", null, null, null, null);
    PublicKey dh = keyPair("DH", 2048).getPublic();
    // null is tried first, then an EC private key against the DH public key; fail reports
    // whichever key let a derivation through.
    for (PrivateKey k : new PrivateKey[] { null, keyPair("EC", 256).getPrivate() }) {
      am.setPrivateKey(k);
      try {
        am.generateSecretKey(method("aes128-cbc"), dh);
        fail(String.valueOf(k));
      } catch (XMLEncryptionException expected) {
      }
    }
  }

  /** A key derived for Triple DES key wrap is a Triple DES key, which the key wrap takes. */
  @Test
  public void keyDerivedForTripleDesKeyWrapWrapsAKey() throws Exception {
    // a's own public key serves as the peer key, since only the type of the derived key matters
    // here.
    KeyPair a = keyPair("DH", 2048);
    AgreementMethodImpl am = (AgreementMethodImpl) efac.newAgreementMethod(XENC + "dh", null, null, null, null);
    am.setPrivateKey(a.getPrivate());
    // Derived for kw-tripledes, so the EncryptedKey below must accept it as a Triple DES
    // key-encryption key.
    SecretKey kek = am.generateSecretKey(method("kw-tripledes"), a.getPublic());
    // The test passes if wrapping a 16-byte AES key with the derived key throws nothing.
    efac.newEncryptedKey(new ToBeEncryptedKey(key("AES", 16)), method("kw-tripledes"), null, null, null, null, null,
        null).encrypt(new DOMEncryptContext(kek));
  }

  /** A DigestMethod the runtime lacks fails the key derivation instead of giving no key. */
  @Test(expected = XMLEncryptionException.class)
  public void unavailableDigestMethodFailsTheDerivation() throws Exception {
    KeyPair a = keyPair("DH", 2048);
    // urn:no-such-digest names no available digest, so generateSecretKey must throw the
    // XMLEncryptionException that the annotation expects.
    AgreementMethodImpl am = (AgreementMethodImpl) efac.newAgreementMethod(XENC + "dh", null, null, null,
        new DHKeyAgreementParameterSpec(sfac.newDigestMethod("urn:no-such-digest", null)));
    am.setPrivateKey(a.getPrivate());
    am.generateSecretKey(method("aes128-cbc"), a.getPublic());
  }
}
