/*
 * Builds a KeyInfo holding one item of each kind: KeyName, RSA and DSA KeyValues, X509Data with
 * certificate, CRL, subject name, subject key identifier and issuer-serial, and two
 * RetrievalMethods. It signs with that KeyInfo and checks that both unmarshalKeyInfo and the
 * unmarshalled signature read every item back in order. It also checks that malformed KeyInfo is
 * refused and that an unmarshalled KeyInfo marshals into another document.
 */
package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestCerts;
import iaik.xml.crypto.TestSupport;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;

public class KeyInfoTest extends TestSupport {

  static final String DS = XMLSignature.XMLNS;

  /** Each KeyInfo kind in one signature, read back by unmarshalKeyInfo and with the signature. */
  @Test
  public void eachKindMarshalsAndUnmarshals() throws Exception {
    // The DSA key only appears as a KeyValue; the document is signed with the RSA key.
    PublicKey dsa = keyPair("DSA", 1024).getPublic();
    Document doc = signEnveloped(parse("<doc/>"), RSA_SHA256, rsa().getPrivate(), kfac.newKeyInfo(Arrays.asList(
        kfac.newKeyName("signer"), kfac.newKeyValue(rsa().getPublic()), kfac.newKeyValue(dsa),
        kfac.newX509Data(Arrays.asList(TestCerts.chain()[0], TestCerts.crl(), "CN = Signer, O = Example",
            TestCerts.EE_SKI, kfac.newX509IssuerSerial(TestCerts.CA, BigInteger.valueOf(7)))),
        kfac.newRetrievalMethod("#kv", DS + "RSAKeyValue",
            Collections.singletonList(sfac.newTransform(Transform.BASE64, (TransformParameterSpec) null))),
        kfac.newRetrievalMethod("ee.der", RetrievalMethodImpl.TYPE_RAW_X509_CERTIFICATE, null)), "ki"));
    // The KeyInfo element is unmarshalled on its own, without the signature around it.
    check(kfac.unmarshalKeyInfo(new DOMStructure(doc.getElementsByTagNameNS(DS, "KeyInfo").item(0))), dsa);
    // The second path reads the same KeyInfo through the signature, with the same expectations.
    check(sfac.unmarshalXMLSignature(new DOMValidateContext(rsa().getPublic(), signatureElement(doc)))
        .getKeyInfo(), dsa);
  }

  static void check(KeyInfo ki, PublicKey dsa) throws Exception {
    // Content indexes follow the order in which the items were given to newKeyInfo.
    List c = ki.getContent();
    assertEquals("ki", ki.getId());
    assertEquals("signer", ((KeyName) c.get(0)).getName());
    assertEquals(rsa().getPublic(), ((KeyValue) c.get(1)).getPublicKey());
    assertEquals(dsa, ((KeyValue) c.get(2)).getPublicKey());
    List x = ((X509Data) c.get(3)).getContent();
    // the subject name comes back in RFC 2253 form
    assertEquals(Arrays.asList(TestCerts.chain()[0], TestCerts.crl(), TestCerts.EE), x.subList(0, 3));
    assertArrayEquals(TestCerts.EE_SKI, (byte[]) x.get(3));
    X509IssuerSerial is = (X509IssuerSerial) x.get(4);
    // Issuer name and serial are joined with "#" so that one assertion covers both.
    assertEquals(TestCerts.CA + "#7", is.getIssuerName() + "#" + is.getSerialNumber());
    RetrievalMethod rm = (RetrievalMethod) c.get(4), raw = (RetrievalMethod) c.get(5);
    assertEquals("#kv " + DS + "RSAKeyValue " + Transform.BASE64, rm.getURI() + " " + rm.getType() + " "
        + ((Transform) rm.getTransforms().get(0)).getAlgorithm());
    // Built with null transforms, the raw RetrievalMethod reads back an empty transform list.
    assertEquals("ee.der " + RetrievalMethodImpl.TYPE_RAW_X509_CERTIFICATE + " 0",
        raw.getURI() + " " + raw.getType() + " " + raw.getTransforms().size());
  }

  /** An empty KeyInfo, a subject or issuer name not in RFC 2253 form and a serial not a number are refused. */
  @Test
  public void malformedKeyInfoRefused() throws Exception {
    // The empty string yields a KeyInfo with no child elements.
    String[] bad = { "", "<X509Data><X509SubjectName>no name</X509SubjectName></X509Data>",
        "<X509Data><X509IssuerSerial><X509IssuerName>no name</X509IssuerName>"
            + "<X509SerialNumber>7</X509SerialNumber></X509IssuerSerial></X509Data>",
        "<X509Data><X509IssuerSerial><X509IssuerName>CN=CA</X509IssuerName>"
            + "<X509SerialNumber>seven</X509SerialNumber></X509IssuerSerial></X509Data>" };
    for (String content : bad) {
      try {
        // The default namespace puts each child element into the signature namespace.
        kfac.unmarshalKeyInfo(new DOMStructure(
            parse("<KeyInfo xmlns='" + DS + "'>" + content + "</KeyInfo>").getDocumentElement()));
        fail(content);
      } catch (MarshalException expected) {
      }
    }
  }

  @Test
  public void unmarshalledKeyInfoMarshalsIntoAnotherDocument() throws Exception {
    KeyInfo ki = kfac.unmarshalKeyInfo(new DOMStructure(
        parse("<KeyInfo xmlns='" + DS + "'><KeyName>alice</KeyName></KeyInfo>").getDocumentElement()));
    Document to = parse("<box/>");
    // A new context with no properties set; KeyName is marshalled under box.
    ki.marshal(new DOMStructure(to.getDocumentElement()), new iaik.xml.crypto.dom.DOMCryptoContext());
    assertEquals("alice", to.getElementsByTagNameNS(DS, "KeyName").item(0).getTextContent());
  }
}
