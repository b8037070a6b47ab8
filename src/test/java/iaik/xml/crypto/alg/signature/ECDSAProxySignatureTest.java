package iaik.xml.crypto.alg.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XmldsigMore;

import java.security.KeyPair;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.Test;
import org.w3c.dom.Document;

public class ECDSAProxySignatureTest extends TestSupport {

  /** SHA-256 with ECDSA on a binary curve, which the JDK's SunEC can't sign on. */
  @Test
  public void signsAndValidatesOnBinaryCurve() throws Exception {
    KeyPair kp = ecKeyPair(new ECGenParameterSpec("sect163k1"));
    Document doc = signEnveloped(parse("<order><item>Widget</item></order>"), XmldsigMore.SIGNATURE_ECDSA_SHA256,
        kp.getPrivate(), null);
    assertTrue(validate(doc, kp.getPublic()));
    doc.getDocumentElement().getFirstChild().setTextContent("Gadget");
    assertFalse(validate(doc, kp.getPublic()));
  }

  /** The order of secp160r1 has 161 bits: r and s take 21 bytes each, though they nearly always fit in 20. */
  @Test
  public void signatureValueHasTheWidthOfTheCurveOrder() throws Exception {
    KeyPair kp = ecKeyPair(new ECGenParameterSpec("secp160r1"));
    Document doc = signEnveloped(parse("<order/>"), XmldsigMore.SIGNATURE_ECDSA_SHA256, kp.getPrivate(), null);
    String value = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent();
    assertEquals(42, Base64.getMimeDecoder().decode(value).length);
    assertTrue(validate(doc, kp.getPublic()));
  }
}
