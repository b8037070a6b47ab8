package iaik.xml.crypto.example;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The library's example: signs the XML file given as argument with an enveloped RSA-SHA256
 * signature carrying the public key in a KeyValue, prints the signed document, then reads the
 * signature back, validates it with {@link KeySelectorImpl} and prints whether it is valid.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: Example <file.xml>");
      System.exit(2);
    }
    XSecProvider.addAsProvider(false);
    XMLSignatureFactory sfac = XMLSignatureFactory.getInstance("DOM", XSecProvider.NAME);
    KeyInfoFactory kfac = KeyInfoFactory.getInstance("DOM", XSecProvider.NAME);

    InputStream in = new FileInputStream(args[0]);
    Document doc = DOMUtils.parse(in);
    in.close();

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair keyPair = kpg.generateKeyPair();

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
    signature.sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));

    DOMUtils.serialize(doc, System.out);
    System.out.println();

    Element sigElement = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    KeySelectorImpl keySelector = new KeySelectorImpl();
    DOMValidateContext validateContext = new DOMValidateContext(keySelector, sigElement);
    boolean valid = sfac.unmarshalXMLSignature(validateContext).validate(validateContext);
    System.out.println("Signature valid: " + valid
        + (valid ? "" : " (" + keySelector.getFailReason() + ")"));
  }
}
