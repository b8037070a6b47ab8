/*
 * Tests key selection by KeySelectorImpl and IndependentKeySelectorImpl. Each test signs doc()
 * with KeyInfo contents of one kind, and validate runs signature validation with a selector,
 * returning its result or null when selection failed. The document holds a KeyValue, an X509Data
 * and a raw base64 certificate under Id attributes, so RetrievalMethods in the KeyInfo can point
 * at them. Most tests loop over both selectors and expect the same outcome, checking failures
 * through each selector's fail reason. Chain ordering is checked for KeySelectorImpl only.
 */
package iaik.xml.crypto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestCerts;
import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeySelectorTest extends TestSupport {

  static final String DS = XMLSignature.XMLNS;

  static String b64(byte[] b) {
    return Base64.getEncoder().encodeToString(b);
  }

  /** A document holding a KeyValue (Id kv), an X509Data (Id xd) and the base64 certificate (Id raw). */
  static Document doc() throws Exception {
    RSAPublicKey k = (RSAPublicKey) rsa().getPublic();
    String cert = b64(TestCerts.chain()[0].getEncoded());
    // The raw element holds the same base64 certificate text as the X509Certificate element, for
    // the raw-certificate RetrievalMethod.
    return parse("<doc xmlns:ds='" + DS + "'><ds:KeyValue Id='kv'><ds:RSAKeyValue><ds:Modulus>"
        + b64(k.getModulus().toByteArray()) + "</ds:Modulus><ds:Exponent>" + b64(k.getPublicExponent().toByteArray())
        + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue><ds:X509Data Id='xd'><ds:X509Certificate>" + cert
        + "</ds:X509Certificate></ds:X509Data><raw Id='raw'>" + cert + "</raw></doc>");
  }

  /** Signs doc() with an RSA-SHA256 signature whose KeyInfo holds the given structures. */
  static Document signed(Object... keyInfo) throws Exception {
    return signEnveloped(doc(), RSA_SHA256, rsa().getPrivate(), kfac.newKeyInfo(Arrays.asList(keyInfo)));
  }

  static KeySelector[] selectors() {
    // Fresh instances on every call, so a fail reason from one validation cannot carry over into
    // the next.
    return new KeySelector[] { new KeySelectorImpl(), new IndependentKeySelectorImpl() };
  }

  static String failReason(KeySelector ks) {
    // Both classes offer getFailReason, so the cast follows the selector's class.
    return ks instanceof KeySelectorImpl ? ((KeySelectorImpl) ks).getFailReason()
        : ((IndependentKeySelectorImpl) ks).getFailReason();
  }

  /** Validates the signature with the selector; the selector's result, or null if it found no key. */
  static KeySelectorResult validate(Document doc, KeySelector ks) throws Exception {
    DOMValidateContext ctx = new DOMValidateContext(ks, signatureElement(doc));
    // Registers each root child that has an Id attribute as an ID, so that #kv, #xd and #raw
    // resolve during dereferencing.
    for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (((Element) n).hasAttribute("Id")) ctx.setIdAttributeNS((Element) n, null, "Id");
    }
    XMLSignature sig = sfac.unmarshalXMLSignature(ctx);
    // A failed key selection surfaces as an XMLSignatureException whose message starts "Failed to
    // select key"; any other exception or a false result fails the test.
    try {
      assertTrue(sig.validate(ctx));
    } catch (XMLSignatureException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to select key"));
      return null;
    }
    return sig.getKeySelectorResult();
  }

  /** The key is found, by both selectors, in a KeyValue, an X509Data and through each RetrievalMethod. */
  @Test
  public void keyFoundThroughEachKind() throws Exception {
    X509Certificate[] chain = TestCerts.chain();
    List ee = Collections.singletonList(chain[0]), none = Collections.EMPTY_LIST;
    // Each row holds the KeyInfo structure, then the certificates and the CRLs the result must
    // report; null marks a KeyValue source with nothing to compare. For #xd and #raw only the
    // end-entity certificate and no CRLs are expected, as that is all the document holds, and the
    // Base64 transform turns the raw element's text into certificate bytes.
    Object[][] kinds = { { kfac.newKeyValue(rsa().getPublic()), null, null },
        { kfac.newX509Data(Arrays.asList(chain[0], chain[1], TestCerts.crl())), Arrays.asList(chain),
            Collections.singletonList(TestCerts.crl()) },
        { kfac.newRetrievalMethod("#kv", DS + "RSAKeyValue", null), null, null },
        { kfac.newRetrievalMethod("#xd", DS + "X509Data", null), ee, none },
        { kfac.newRetrievalMethod("#raw", RetrievalMethodImpl.TYPE_RAW_X509_CERTIFICATE, Collections.singletonList(
            sfac.newTransform(Transform.BASE64, (TransformParameterSpec) null))), ee, none } };
    for (Object[] kind : kinds) {
      Document doc = signed(kind[0]);
      for (KeySelector ks : selectors()) {
        KeySelectorResult r = validate(doc, ks);
        assertEquals(rsa().getPublic(), r.getKey());
        if (kind[1] != null) {
          // The certificates must come back as IAIK X509Certificate objects, not just as the JDK
          // type.
          assertTrue(((X509KeySelectorResult) r).getCertificates().get(0) instanceof iaik.x509.X509Certificate);
          assertEquals(kind[1], ((X509KeySelectorResult) r).getCertificates());
          assertEquals(kind[2], ((X509KeySelectorResult) r).getCRLs());
        }
      }
    }
    // A DSA-SHA1 signature with a DSA KeyValue shows that KeyValue selection is not limited to
    // RSA.
    KeyPair dsa = keyPair("DSA", 1024);
    Document doc = signEnveloped(parse("<doc/>"), SignatureMethod.DSA_SHA1, dsa.getPrivate(),
        kfac.newKeyInfo(Collections.singletonList(kfac.newKeyValue(dsa.getPublic()))));
    for (KeySelector ks : selectors()) {
      assertEquals(dsa.getPublic(), validate(doc, ks).getKey());
    }
  }

  /** A RetrievalMethod whose transforms yield XML octets: they are parsed and the X509Data used. */
  @Test
  public void retrievalMethodToXmlOctets() throws Exception {
    // The inclusive canonicalization transform turns the referenced X509Data into octets, which
    // the selectors must parse back into XML before reading the certificate.
    Document doc = signed(kfac.newRetrievalMethod("#xd", DS + "X509Data", Collections.singletonList(
        sfac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null))));
    for (KeySelector ks : selectors()) {
      assertEquals(TestCerts.chain()[0], ((X509KeySelectorResult) validate(doc, ks)).getCertificates().get(0));
    }
  }

  /**
   * X509Data: subject name and issuer-serial must name the certificate, or the key is refused with a
   * reason; so is an X509Data without certificate and a KeyInfo with a KeyName only.
   */
  @Test
  public void x509DataMatchingRules() throws Exception {
    X509Certificate ee = TestCerts.chain()[0];
    // Each case gives a subject name, an issuer-serial (null to leave it out) and the word the
    // fail reason must contain, or null when the key is to be accepted; issuer CA with serial 7
    // names the end-entity certificate, while serial 8 or issuer EE do not.
    Object[][] cases = { { "CN=Signer, O=Example", kfac.newX509IssuerSerial(TestCerts.CA, BigInteger.valueOf(7)), null },
        { "CN=Other,O=Example", null, "X509SubjectName" },
        { TestCerts.EE, kfac.newX509IssuerSerial(TestCerts.CA, BigInteger.valueOf(8)), "X509SerialNumber" },
        { TestCerts.EE, kfac.newX509IssuerSerial(TestCerts.EE, BigInteger.valueOf(7)), "X509IssuerName" } };
    for (Object[] c : cases) {
      // Without an issuer-serial, the X509Data holds only the certificate and the subject name.
      Document doc = signed(kfac.newX509Data(c[1] == null ? Arrays.asList(ee, c[0]) : Arrays.asList(ee, c[0], c[1])));
      for (KeySelector ks : selectors()) {
        KeySelectorResult r = validate(doc, ks);
        if (c[2] == null) {
          assertEquals(ee.getPublicKey(), r.getKey());
        } else {
          assertNull(r);
          assertTrue(failReason(ks), failReason(ks).contains((String) c[2]));
        }
      }
    }
    // An X509Data with a subject name and no certificate.
    Document doc = signed(kfac.newX509Data(Collections.singletonList(TestCerts.EE)));
    for (KeySelector ks : selectors()) {
      assertNull(validate(doc, ks));
      assertTrue(failReason(ks).startsWith("No certificate included in X509Data."));
    }
    // A KeyName alone yields no key, so both selectors must fail the selection.
    doc = signed(kfac.newKeyName("signer"));
    for (KeySelector ks : selectors()) {
      assertNull(validate(doc, ks));
    }
  }

  /** KeySelectorImpl puts the certificates in chain order and takes the end-entity key. */
  @Test
  public void keySelectorImplArrangesChain() throws Exception {
    X509Certificate[] chain = TestCerts.chain();
    // The certificates are given CA first; KeySelectorImpl must return them in the order of
    // TestCerts.chain(), end entity first.
    KeySelectorResult r = validate(signed(kfac.newX509Data(Arrays.asList(chain[1], chain[0]))), new KeySelectorImpl());
    assertEquals(Arrays.asList(chain), ((X509KeySelectorResult) r).getCertificates());
  }

  /** RetrievalMethods that refer to each other fail the selection instead of dereferencing without end. */
  @Test
  public void retrievalMethodsReferringToEachOtherFail() throws Exception {
    // a points to b and b points back to a; the KeyInfo's RetrievalMethod enters the loop at #a.
    Document doc = signEnveloped(parse("<doc xmlns:ds='" + DS + "'><ds:RetrievalMethod Id='a' URI='#b'/>"
        + "<ds:RetrievalMethod Id='b' URI='#a'/></doc>"), RSA_SHA256, rsa().getPrivate(),
        kfac.newKeyInfo(Collections.singletonList(kfac.newRetrievalMethod("#a"))));
    Element a = (Element) doc.getDocumentElement().getFirstChild();
    for (KeySelector ks : selectors()) {
      DOMValidateContext ctx = new DOMValidateContext(ks, signatureElement(doc));
      // Both RetrievalMethod elements need their Id registered, or #a and #b would not resolve and
      // the loop would never arise.
      ctx.setIdAttributeNS(a, null, "Id");
      ctx.setIdAttributeNS((Element) a.getNextSibling(), null, "Id");
      try {
        sfac.unmarshalXMLSignature(ctx).validate(ctx);
        fail();
      } catch (XMLSignatureException e) {
        // The loop must end in a KeySelectorException wrapped by validate, rather than in
        // unbounded dereferencing.
        assertTrue(e.getCause() instanceof KeySelectorException);
      }
    }
  }

  /** A KeyValue of another algorithm than the signature's gives way to the certificate in X509Data. */
  @Test
  public void keyValueOfAnotherAlgorithmGivesWayToX509Data() throws Exception {
    // The DSA KeyValue comes first but does not fit the RSA-SHA256 signature, so the selectors
    // must pass over it and take the key from the certificate.
    Document doc = signed(kfac.newKeyValue(keyPair("DSA", 1024).getPublic()),
        kfac.newX509Data(Collections.singletonList(TestCerts.chain()[0])));
    for (KeySelector ks : selectors()) {
      assertEquals(rsa().getPublic(), validate(doc, ks).getKey());
    }
  }
}
