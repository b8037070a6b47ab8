package iaik.xml.crypto.alg.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XmldsigMore;

import java.security.Key;
import java.security.KeyPair;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;

public class ECDSAProxySignatureTest extends TestSupport {

  static boolean validate(Document doc, Key key) throws Exception {
    DOMValidateContext ctx = new DOMValidateContext(key, signatureElement(doc));
    return sfac.unmarshalXMLSignature(ctx).validate(ctx);
  }

  /** SHA-256 with ECDSA on a binary curve, which the JDK's SunEC can't sign on. */
  @Test
  public void signsAndValidatesOnBinaryCurve() throws Exception {
    KeyPair kp = ecKeyPair(new ECGenParameterSpec("sect163k1"));
    Document doc = parse("<order><item>Widget</item></order>");
    sfac.newXMLSignature(signedInfo(XmldsigMore.SIGNATURE_ECDSA_SHA256, reference("", Collections.singletonList(
        sfac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)))), null)
        .sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
    doc = parse(serialize(doc));
    assertTrue(validate(doc, kp.getPublic()));
    doc.getDocumentElement().getFirstChild().setTextContent("Gadget");
    assertFalse(validate(doc, kp.getPublic()));
  }
}
