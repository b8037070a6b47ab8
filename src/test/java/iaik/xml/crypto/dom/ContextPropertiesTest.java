/*
 * Exercises properties of the DOM crypto context on signatures over ORDER: a debug output stream,
 * caching of reference data, a system property that picks the debug stream, and a limit on the
 * number of transforms. signed() gives each test a freshly signed RSA-SHA256 document. The
 * validation contexts take the properties as a property name followed by its value after the key.
 * Each test checks behaviour both with a property set and without it.
 */
package iaik.xml.crypto.dom;

import static iaik.xml.crypto.dom.DOMCryptoContext.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.utils.Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;

public class ContextPropertiesTest extends TestSupport {

  /**
   * Signs anew on every call, so a test that changes the returned document leaves the other tests
   * unaffected.
   */
  static Document signed() throws Exception {
    return signOrder(sfac.newSignatureMethod(RSA_SHA256, null), sfac.newDigestMethod(DigestMethod.SHA256, null),
        rsa().getPrivate());
  }

  @Test
  public void debugOutputAndCachedReferenceData() throws Exception {
    ByteArrayOutputStream debug = new ByteArrayOutputStream();
    // DEBUG_OS sends debug text into the byte stream, and CACHE_REFERENCE makes each Reference
    // keep its dereferenced data and digest input after validation.
    DOMValidateContext ctx = validateContext(signed(), rsa().getPublic(), DEBUG_OS, debug, CACHE_REFERENCE, Boolean.TRUE);
    XMLSignature sig = sfac.unmarshalXMLSignature(ctx);
    assertTrue(sig.validate(ctx));
    // The debug text is decoded as UTF-8 and must show the dereferenced order element, from its
    // start tag on.
    assertTrue(debug.toString("UTF-8").contains("Dereferenced Data:\n<order id=\"o1\">"));
    Reference ref = (Reference) sig.getSignedInfo().getReferences().get(0);
    assertNotNull(ref.getDereferencedData());
    assertEquals(ORDER, text(ref.getDigestInputStream()));
    assertTrue(text(sig.getSignedInfo().getCanonicalizedData()).startsWith("<SignedInfo"));

    // The second run uses the same key with neither property, so the Reference keeps nothing and
    // both getters below return null.
    ctx = validateContext(signed(), rsa().getPublic());
    sig = sfac.unmarshalXMLSignature(ctx);
    // The result is not checked here; only what the Reference retained matters.
    sig.validate(ctx);
    ref = (Reference) sig.getSignedInfo().getReferences().get(0);
    assertNull(ref.getDereferencedData());
    assertNull(ref.getDigestInputStream());
  }

  @Test
  public void debugOutputPickedBySystemProperty() throws Exception {
    ByteArrayOutputStream err = new ByteArrayOutputStream(), own = new ByteArrayOutputStream();
    PrintStream old = System.err;
    Document doc = signed();
    // The property is set and System.err is replaced before any validation, so that the provider's
    // debug output goes to the captured stream.
    System.setProperty(SYSTEM_PROPERTY_DEBUG_OS, Debug.SYS_ERR);
    System.setErr(new PrintStream(err, true));
    try {
      // The first run names no DEBUG_OS, so its output follows the system property to System.err;
      // the second run names its own stream.
      validate(doc, rsa().getPublic());
      validate(doc, rsa().getPublic(), DEBUG_OS, own);
    } finally {
      System.setErr(old);
      System.clearProperty(SYSTEM_PROPERTY_DEBUG_OS);
    }
    // Both runs validate the same document, so the two outputs must be equal; the size check rules
    // out both being empty.
    assertEquals(own.toString("UTF-8"), err.toString("UTF-8"));
    assertTrue(own.size() > 0);
  }

  static Document signTwoTransforms(Object... properties) throws Exception {
    Document doc = parse(ORDER);
    // Enveloped, then exclusive canonicalization: two transforms, one more than the limit of one
    // used below.
    Reference ref = reference("", Arrays.asList(sfac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
        sfac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)));
    sfac.newXMLSignature(signedInfo(RSA_SHA256, ref), null)
        .sign(with(new DOMSignContext(rsa().getPrivate(), doc.getDocumentElement()), properties));
    return doc;
  }

  @Test
  public void tooManyTransformsAreRefused() throws Exception {
    try {
      // Under a limit of one, signing itself is refused with a MarshalException.
      signTwoTransforms(MAX_NUM_OF_TRANSFORMS, 1);
      fail("two transforms signed under a maximum of one");
    } catch (MarshalException expected) {
    }
    // Signed with no limit, the document validates under the default settings.
    Document doc = signTwoTransforms();
    assertTrue(validate(doc, rsa().getPublic()));
    try {
      // The same document is refused when the limit is given at validation, so the check applies
      // both when signing and when validating.
      validate(doc, rsa().getPublic(), MAX_NUM_OF_TRANSFORMS, 1);
      fail("two transforms validated under a maximum of one");
    } catch (MarshalException expected) {
    }
  }
}
