/*
 * Signs a small order document with an enveloped RSA-SHA256 signature. Its KeyInfo carries the
 * public key in a KeyValue, and validation lets KeySelectorImpl take the key from there. One test
 * checks a clean round trip, and the other checks that changing the signed content makes
 * validation fail.
 */
package iaik.xml.crypto.dsig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.util.Collections;

import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.Test;
import org.w3c.dom.Document;

public class EnvelopedSignatureTest extends TestSupport {

  static Document signedDocument() throws Exception {
    return signEnveloped(parse("<order id=\"o1\"><item sku=\"42\">Widget</item></order>"), RSA_SHA256,
        rsa().getPrivate(), kfac.newKeyInfo(Collections.singletonList(kfac.newKeyValue(rsa().getPublic()))));
  }

  static boolean validate(Document doc) throws Exception {
    // No key is given to the context; KeySelectorImpl has to find it in the signature's KeyInfo.
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureElement(doc));
    return sfac.unmarshalXMLSignature(ctx).validate(ctx);
  }

  @Test
  public void signedDocumentValidates() throws Exception {
    assertTrue(validate(signedDocument()));
  }

  @Test
  public void changedDocumentFailsValidation() throws Exception {
    Document doc = signedDocument();
    // The first child of order is the item element; replacing its text changes the enveloped
    // reference's digest.
    doc.getDocumentElement().getFirstChild().setTextContent("Gadget");
    assertFalse(validate(doc));
  }
}
