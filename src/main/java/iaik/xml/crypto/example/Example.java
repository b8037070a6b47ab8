/*
 * Runs a sign, verify, encrypt and decrypt round trip on one parsed DOM document, with each step
 * changing that document in place before the next step reads it. One 2048-bit RSA generator
 * supplies both the signing pair and the recipient pair, and a fresh AES key serves as the data
 * key. Validation runs before encryption, so it sees the document exactly as it was signed. The
 * EncryptedKey travels inside the EncryptedData's KeyInfo, which is how the decrypting selector
 * later reaches it.
 */
package iaik.xml.crypto.example;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.KeySelectorImpl.KeySelectorResultImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The library's example: signs the XML file given as argument with an enveloped RSA-SHA256
 * signature carrying the public key in a KeyValue, prints the signed document, then reads the
 * signature back, validates it with {@link KeySelectorImpl} and prints whether it is valid. Then it
 * encrypts the document element's first child element with AES-128, the AES key carried in an
 * RSA-OAEP EncryptedKey, prints the encrypted document, decrypts it with a {@link KeySelectorImpl}
 * that is given the recipient's private key and prints the decrypted document.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // Exactly one argument, the input file path, is accepted; any other count exits with status 2
    // before any work is done.
    if (args.length != 1) {
      System.err.println("usage: Example <file.xml>");
      System.exit(2);
    }
    // The provider must be registered first, since every factory below is looked up by
    // XSecProvider.NAME.
    XSecProvider.addAsProvider(false);
    XMLSignatureFactory sfac = XMLSignatureFactory.getInstance("DOM", XSecProvider.NAME);
    KeyInfoFactory kfac = KeyInfoFactory.getInstance("DOM", XSecProvider.NAME);

    InputStream in = new FileInputStream(args[0]);
    Document doc = DOMUtils.parse(in);
    in.close();

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair keyPair = kpg.generateKeyPair();

    // The empty URI selects the whole document, and the enveloped transform removes the Signature
    // element from the digested content, so the digest does not depend on the signature that is
    // being added.
    Reference ref = sfac.newReference("",
        sfac.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(sfac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
        null, null);
    SignedInfo si = sfac.newSignedInfo(
        sfac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        sfac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
        Collections.singletonList(ref));
    KeyInfo ki = kfac.newKeyInfo(Collections.singletonList(kfac.newKeyValue(keyPair.getPublic())));
    XMLSignature signature = sfac.newXMLSignature(si, ki);
    // The document element is the parent for signing, so the Signature element is added inside the
    // root and is itself covered by the enveloped reference.
    signature.sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));

    DOMUtils.serialize(doc, System.out);
    System.out.println();

    Element sigElement = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    KeySelectorImpl keySelector = new KeySelectorImpl();
    DOMValidateContext validateContext = new DOMValidateContext(keySelector, sigElement);
    // The fail reason from the selector is read only when validation returns false.
    boolean valid = sfac.unmarshalXMLSignature(validateContext).validate(validateContext);
    System.out.println("Signature valid: " + valid
        + (valid ? "" : " (" + keySelector.getFailReason() + ")"));

    XMLEncryptionFactory efac = XMLEncryptionFactory.getInstance("DOM", XSecProvider.NAME);
    // The recipient pair comes from the same generator, so it is also 2048 bits.
    final KeyPair recipient = kpg.generateKeyPair();
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    SecretKey dataKey = kg.generateKey();
    EncryptedKey encryptedKey = efac.newEncryptedKey(new ToBeEncryptedKey(dataKey),
        efac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", null, null),
        null, null, null, null, null, null);
    // The AES data key is encrypted under the recipient's public key with RSA-OAEP, and only that
    // private key can recover it.
    encryptedKey.encrypt(new DOMEncryptContext(recipient.getPublic()));
    // getElementsByTagName("*") lists descendants in document order, so item(0) is the root's
    // first child element; for a root with no child elements it is null.
    Node element = doc.getDocumentElement().getElementsByTagName("*").item(0);
    EncryptedData encryptedData = efac.newEncryptedData(new DOMToBeEncryptedXML(element, null),
        efac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#aes128-cbc", null, null),
        kfac.newKeyInfo(Collections.singletonList(encryptedKey)), null, null);
    // The content itself is encrypted with the AES key, and the EncryptedKey above is carried in
    // the KeyInfo beside it.
    encryptedData.encrypt(new DOMEncryptContext(dataKey));
    System.out.println();
    DOMUtils.serialize(doc, System.out);
    System.out.println();

    // KeySelectorImpl decrypts the EncryptedKey; its last resort hook hands it the private key
    KeySelector decryptSelector = new KeySelectorImpl() {
      // Purpose and algorithm are ignored, so every request that reaches this method is answered
      // with the recipient's private key.
      protected KeySelectorResult select(KeySelector.Purpose purpose, AlgorithmMethod algorithm,
          XMLCryptoContext context) {
        return new KeySelectorResultImpl(recipient.getPrivate());
      }
    };
    // The element is found by the XML Encryption namespace, because the element named
    // EncryptedData is namespace qualified.
    Element encElement = (Element) doc.getElementsByTagNameNS(
        "http://www.w3.org/2001/04/xmlenc#", "EncryptedData").item(0);
    // decryptAndReplace puts the plaintext back where the EncryptedData element was, so the last
    // printout shows the restored content.
    DOMDecryptContext decryptContext = new DOMDecryptContext(decryptSelector, encElement);
    ((EncryptedData) efac.unmarshalEncryptedType(decryptContext)).decryptAndReplace(decryptContext);
    System.out.println();
    DOMUtils.serialize(doc, System.out);
    System.out.println();
  }
}
