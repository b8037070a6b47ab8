/*
 * Signs the ORDER document with RSA, DSA and HMAC signature methods and a RIPEMD-160 digest. The
 * RSA and DSA results are checked both by this provider and by the JDK's own XMLDSig provider.
 * sign() adds an HMACParameterSpec only when given a positive output length in bits. The HMAC
 * tests cover the output-length policy: the minimum length, multiples of 8 and floored lengths.
 * That policy is set through context properties on both signing and validation.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.dom.DOMCryptoContext.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XmldsigMore;

import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureAlgorithmsTest extends TestSupport {

  /**
   * A 32-byte ASCII key; HMAC is symmetric, so the same key signs and validates.
   */
  static final Key HMAC_KEY = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(), "HMAC");
  static final String HMAC_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";

  static Document sign(String sm, int hmacLength, Key key, Object... properties) throws Exception {
    // hmacLength is in bits; 0 or less leaves the method without parameters.
    return signOrder(sfac.newSignatureMethod(sm, hmacLength > 0 ? new HMACParameterSpec(hmacLength) : null),
        sfac.newDigestMethod(DigestMethod.SHA256, null), key, properties);
  }

  /** Validation by the JDK's own provider, to check what this one signed. */
  static boolean validateByJdk(Document doc, Key key) throws Exception {
    // Turns off the JDK provider's secure validation mode for this context only.
    DOMValidateContext ctx = validateContext(doc, key, "org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    return XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(ctx).validate(ctx);
  }

  static Element signatureValue(Document doc) {
    // Takes the first SignatureValue in document order; each document here holds one signature.
    return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
  }

  @Test
  public void rsaSignsAndValidates() throws Exception {
    Document doc = sign(XmldsigMore.SIGNATURE_RSA_RIPEMD160_ERRATA, 0, rsa().getPrivate());
    assertTrue(validate(doc, rsa().getPublic()));
    assertTrue(validateByJdk(doc, rsa().getPublic()));
  }

  @Test
  public void dsaSignsAndValidates() throws Exception {
    KeyPair dsa = keyPair("DSA", 1024);
    Document doc = sign(SignatureMethod.DSA_SHA1, 0, dsa.getPrivate());
    // A DSA-SHA1 signature value is r and s at 20 bytes each, 40 in all; the MIME decoder accepts
    // line breaks in the base64 text.
    assertEquals(40, Base64.getMimeDecoder().decode(signatureValue(doc).getTextContent()).length);
    assertTrue(validate(doc, dsa.getPublic()));
    assertTrue(validateByJdk(doc, dsa.getPublic()));
  }

  @Test
  public void hmacSignsAndValidatesWithOutputLength() throws Exception {
    Document doc = sign(HMAC_SHA256, 128, HMAC_KEY);
    // An output length of 128 bits truncates the MAC to 16 bytes.
    assertEquals(16, Base64.getMimeDecoder().decode(signatureValue(doc).getTextContent()).length);
    assertTrue(validate(doc, HMAC_KEY));
  }

  @Test
  public void digestMethodDigestsReference() throws Exception {
    Document doc = signOrder(sfac.newSignatureMethod(RSA_SHA256, null),
        sfac.newDigestMethod(DigestMethod.RIPEMD160, null), rsa().getPrivate());
    // The digest covers only the reference data, so the expected value does not depend on the
    // signing key.
    assertEquals("EwSzW9Lbtba0bAwlKOkvqfSadrE=",
        doc.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent());
    assertTrue(validate(doc, rsa().getPublic()));
  }

  @Test
  public void changedReferenceFailsValidation() throws Exception {
    Document doc = sign(RSA_SHA256, 0, rsa().getPrivate());
    // The item text is part of the reference data, so the reference's digest no longer matches,
    // while SignedInfo and the value over it are unchanged.
    doc.getDocumentElement().getFirstChild().setTextContent("Gadget");
    DOMValidateContext ctx = validateContext(doc, rsa().getPublic());
    XMLSignature sig = sfac.unmarshalXMLSignature(ctx);
    assertFalse(sig.validate(ctx));
    assertFalse(((Reference) sig.getSignedInfo().getReferences().get(0)).validate(ctx));
    assertTrue(sig.getSignatureValue().validate(ctx));
  }

  @Test
  public void tooShortHmacOutputLengthIsRefused() throws Exception {
    try {
      // 120 bits is below half of HMAC-SHA256's 256-bit output, and signing refuses it.
      sign(HMAC_SHA256, 120, HMAC_KEY);
      fail("less than half the MAC length");
    } catch (XMLSignatureException expected) {
    }
    Document doc = sign(HMAC_SHA256, 128, HMAC_KEY);
    // Lowering HMACOutputLength after signing makes validation throw instead of returning false.
    doc.getElementsByTagNameNS(XMLSignature.XMLNS, "HMACOutputLength").item(0).setTextContent("64");
    try {
      validate(doc, HMAC_KEY);
      fail("HMACOutputLength 64 accepted");
    } catch (XMLSignatureException expected) {
    }
  }

  @Test
  public void hmacPolicyProperties() throws Exception {
    try {
      // 100 bits is not a multiple of 8, which is refused by default.
      sign(SignatureMethod.HMAC_SHA1, 100, HMAC_KEY);
      fail("output length not a multiple of 8");
    } catch (XMLSignatureException expected) {
    }
    try {
      // HMAC_MINIMUM_OUTPUT_LENGTH raises the minimum to 200 bits, above the 128 asked for.
      sign(HMAC_SHA256, 128, HMAC_KEY, HMAC_MINIMUM_OUTPUT_LENGTH, 200);
      fail("output length under the minimum");
    } catch (XMLSignatureException expected) {
    }
    // With the multiple-of-8 check off, the 100-bit MAC is signed; validation returns false
    // without the same property and true with it.
    Document doc = sign(SignatureMethod.HMAC_SHA1, 100, HMAC_KEY, HMAC_OUTPUT_LENGTH_MOD8, Boolean.FALSE);
    assertFalse(validate(doc, HMAC_KEY));
    assertTrue(validate(doc, HMAC_KEY, HMAC_OUTPUT_LENGTH_MOD8, Boolean.FALSE));
    try {
      // With this property set, validation of the same document throws instead of returning a
      // result.
      validate(doc, HMAC_KEY, HMAC_MINIMUM_OUTPUT_THROW_EX_ON_VERIFY, Boolean.TRUE);
      fail("no exception on verify");
    } catch (XMLSignatureException expected) {
    }
    // a legacy signer floored 100 bits to 96
    Element value = signatureValue(doc);
    // 12 bytes are 96 bits; the plain encoder writes the new value without line breaks.
    value.setTextContent(Base64.getEncoder().encodeToString(
        Arrays.copyOf(Base64.getMimeDecoder().decode(value.getTextContent()), 12)));
    // HMACOutputLength still says 100, and this property accepts the 96-bit value as its floor to
    // a multiple of 8.
    assertTrue(validate(doc, HMAC_KEY, HMAC_OUTPUT_LENGTH_ALLOW_FLOORED_MOD8, Boolean.TRUE));
  }
}
