/*
 * Round-trips EC public keys through an ECDSAKeyValue in KeyInfo. signed() makes an enveloped
 * ECDSA-SHA1 signature with the key in a KeyValue and reparses the result; validatedKey()
 * validates with KeySelectorImpl and returns the key read back. A named curve is written as a
 * NamedCurve URN, and parameters from explicitParams are written out in full. An unknown curve OID
 * must fail unmarshalling.
 */
package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XmldsigMore;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Collections;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ECDSAKeyValueTest extends TestSupport {

  /** The parameters of a standard curve, given explicitly (no OID). */
  static ECParameterSpec explicitParams(String curve) {
    ECParameterSpec p = ECStandardizedParameterFactory.getParametersByName(curve);
    // A plain ECParameterSpec built from curve, generator, order and cofactor keeps only those
    // four values.
    return new ECParameterSpec(p.getCurve(), p.getGenerator(), p.getOrder(), p.getCofactor());
  }

  /** Signs with ECDSA, the public key in a KeyValue; returns the document as read back. */
  static Document signed(KeyPair kp) throws Exception {
    Document doc = parse("<order><item>Widget</item></order>");
    sfac.newXMLSignature(signedInfo(XmldsigMore.SIGNATURE_ECDSA_SHA1, reference("", Collections.singletonList(
        sfac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)))),
        kfac.newKeyInfo(Collections.singletonList(kfac.newKeyValue(kp.getPublic()))))
        .sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
    // Reparsing means validation sees only what was written into the text.
    return parse(serialize(doc));
  }

  /** Validates with the key KeySelectorImpl takes from the KeyValue, and returns the KeyValue's key. */
  static PublicKey validatedKey(Document doc) throws Exception {
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureElement(doc));
    XMLSignature sig = sfac.unmarshalXMLSignature(ctx);
    assertTrue(sig.validate(ctx));
    // signed() puts a single KeyValue into the KeyInfo, so it is the first content item.
    return ((KeyValue) sig.getKeyInfo().getContent().get(0)).getPublicKey();
  }

  @Test
  public void namedCurveRoundTrip() throws Exception {
    KeyPair kp = ecKeyPair(new ECGenParameterSpec("secp256r1"));
    Document doc = signed(kp);
    // For secp256r1 the curve OID is expected in URN form.
    assertEquals("urn:oid:1.2.840.10045.3.1.7", namedCurve(doc).getAttribute("URN"));
    assertEquals(kp.getPublic(), validatedKey(doc));
  }

  /** A prime curve with a seed, a binary (pentanomial) curve without one. */
  @Test
  public void explicitParametersRoundTrip() throws Exception {
    for (String curve : new String[] {"secp256r1", "sect163k1"}) {
      KeyPair kp = ecKeyPair(explicitParams(curve));
      assertEquals(kp.getPublic(), validatedKey(signed(kp)));
    }
  }

  @Test(expected = MarshalException.class)
  public void unknownCurveOidIsRejected() throws Exception {
    Document doc = signed(ecKeyPair(new ECGenParameterSpec("secp256r1")));
    // The URN is changed after signing, so the failure comes while the KeyValue is read back.
    namedCurve(doc).setAttribute("URN", "urn:oid:1.2.3.4");
    validatedKey(doc);
  }

  static Element namedCurve(Document doc) {
    // NamedCurve is looked up in the 2001 xmldsig-more namespace.
    return (Element) doc.getElementsByTagNameNS(XmldsigMore.XMLDSIG_MORE_NS_2001, "NamedCurve").item(0);
  }
}
