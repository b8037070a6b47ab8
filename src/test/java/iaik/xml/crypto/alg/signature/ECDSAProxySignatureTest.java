package iaik.xml.crypto.alg.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XmldsigMore;

import java.security.KeyPair;
import java.security.spec.ECGenParameterSpec;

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
}
