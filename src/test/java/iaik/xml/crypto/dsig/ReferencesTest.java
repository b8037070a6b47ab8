/*
 * Checks how references are dereferenced and digested: same-document URIs with and without
 * comments, external files resolved against a base URI, references to Manifest,
 * SignatureProperties and Object content, references over data supplied up front, and xml:base
 * joining. Most tests sign with CACHE_REFERENCE so that each Reference keeps its digest input,
 * which the test then compares with an expected canonical form. Validation mostly runs on a
 * document reparsed from its serialized text, so that nothing is carried over from signing.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.dom.DOMCryptoContext.CACHE_REFERENCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.xml.crypto.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReferencesTest extends TestSupport {

  /**
   * The DTD makes Id on a:e an ID attribute, so "#e" and id('e') both find that element. Comment
   * c0 lies outside the root and c1 inside a:e, which shows which references keep comments.
   */
  static final String DOC = "<!DOCTYPE r [<!ATTLIST a:e Id ID #IMPLIED>]><!--c0-->"
      + "<r xmlns:a=\"urn:a\"><a:e Id=\"e\">x<!--c1--></a:e></r>";

  /**
   * JUnit gives each test a fresh folder and removes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each transform is built from its algorithm URI with no parameters, in the order given, and
   * then passed on to the list-taking helper.
   */
  static Reference reference(String uri, String... transforms) throws Exception {
    Transform[] t = new Transform[transforms.length];
    for (int i = 0; i < t.length; i++) t[i] = sfac.newTransform(transforms[i], (TransformParameterSpec) null);
    return reference(uri, Arrays.asList(t));
  }

  @Test
  public void sameDocumentReferences() throws Exception {
    String comments = CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS;
    // The four references and the expected strings below share one order: the whole document by
    // "", the whole document by xpointer(/), a bare-name fragment, and an xpointer id() fragment.
    List refs = Arrays.asList(reference("", Transform.ENVELOPED), reference("#xpointer(/)", Transform.ENVELOPED, comments),
        reference("#e", comments), reference("#xpointer(id('e'))", comments));
    assertTrue(validate(sign(parse(DOC), signedInfo(RSA_SHA256, refs), rsa().getPrivate(), null, CACHE_REFERENCE, true),
        rsa().getPublic()));
    // The "" and "#e" results have no comments even where a with-comments transform follows, while
    // both xpointer forms keep them. As the apex, a:e takes the xmlns:a declaration inherited from
    // r, and c0 is followed by a newline before the root.
    String[] expected = {"<r xmlns:a=\"urn:a\"><a:e Id=\"e\">x</a:e></r>",
        "<!--c0-->\n<r xmlns:a=\"urn:a\"><a:e Id=\"e\">x<!--c1--></a:e></r>",
        "<a:e xmlns:a=\"urn:a\" Id=\"e\">x</a:e>", "<a:e xmlns:a=\"urn:a\" Id=\"e\">x<!--c1--></a:e>"};
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], text(((Reference) refs.get(i)).getDigestInputStream()));
    }
  }

  @Test
  public void externalReferencesResolveAgainstTheBaseURI() throws Exception {
    // The file name contains a space, which the relative URI spells as %20.
    File file = tmp.newFile("b 64.txt");
    // Two lines of base64; the plain reference digests these bytes as they are, and the BASE64
    // transform decodes them to "Hello", as asserted below.
    Files.write(file.toPath(), "SGVs\nbG8=".getBytes("ASCII"));
    Reference plain = reference("b%2064.txt"), decoded = reference("b%2064.txt", Transform.BASE64);
    Document doc = parse("<r/>");
    DOMSignContext sc = with(new DOMSignContext(rsa().getPrivate(), doc.getDocumentElement()), CACHE_REFERENCE, true);
    // With the temporary folder as base URI, the relative "b%2064.txt" resolves to the file
    // written above.
    sc.setBaseURI(tmp.getRoot().toURI().toString());
    sfac.newXMLSignature(signedInfo(RSA_SHA256, Arrays.asList(plain, decoded)), null).sign(sc);
    DOMValidateContext ctx = validateContext(parse(serialize(doc)), rsa().getPublic());
    // The reparsed document does not carry the base URI, so it is copied from the signing context.
    ctx.setBaseURI(sc.getBaseURI());
    // plain and decoded are the objects used for signing, so these digest inputs come from what
    // CACHE_REFERENCE kept during signing.
    assertEquals("SGVs\nbG8=", text(plain.getDigestInputStream()));
    assertEquals("Hello", text(decoded.getDigestInputStream()));
    assertTrue(sfac.unmarshalXMLSignature(ctx).validate(ctx));

    // Once the file is deleted, neither a null base nor the folder base can resolve it, and the
    // message tells the two causes apart.
    file.delete();
    for (String base : new String[] {null, ctx.getBaseURI()}) {
      ctx.setBaseURI(base);
      try {
        sfac.unmarshalXMLSignature(ctx).validate(ctx);
        fail();
      } catch (XMLSignatureException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(base == null ? "base URI given in context is null"
            : "/b%2064.txt' cannot be resolved"));
      }
    }
  }

  @Test
  public void objectManifestAndSignatureProperties() throws Exception {
    Document doc = parse(DOC);
    Element time = parse("<p:time xmlns:p=\"urn:p\">now</p:time>").getDocumentElement();
    Element data = parse("<o:data xmlns:o=\"urn:o\">hello</o:data>").getDocumentElement();
    // The manifest gets id "m" and the properties get id "p"; the signature's references below
    // point at them, and at the second object "d", by those ids.
    Manifest manifest = sfac.newManifest(Collections.singletonList(reference("#e")), "m");
    SignatureProperties props = sfac.newSignatureProperties(Collections.singletonList(
        sfac.newSignatureProperty(Collections.singletonList(new DOMStructure(time)), "#s", null)), "p");
    List objects = Arrays.asList(sfac.newXMLObject(Arrays.asList(manifest, props), null, null, null),
        sfac.newXMLObject(Collections.singletonList(new DOMStructure(data)), "d", "text/xml", null));
    sfac.newXMLSignature(signedInfo(RSA_SHA256, Arrays.asList(
        sfac.newReference("#m", sfac.newDigestMethod(DigestMethod.SHA256, null), null, Manifest.TYPE, null),
        sfac.newReference("#p", sfac.newDigestMethod(DigestMethod.SHA256, null), null, SignatureProperties.TYPE, null),
        reference("#d"))), null, objects, null, null).sign(new DOMSignContext(rsa().getPrivate(), doc.getDocumentElement()));
    // Validation reads everything from the serialized text rather than from the objects built for
    // signing.
    Document signed = parse(serialize(doc));

    // a changed manifest target fails the manifest's reference while the signature stays valid
    for (boolean changed : new boolean[] {false, true}) {
      DOMValidateContext ctx = validateContext(signed, rsa().getPublic());
      XMLSignature sig = sfac.unmarshalXMLSignature(ctx);
      assertTrue(sig.validate(ctx));
      List content = ((XMLObject) sig.getObjects().get(0)).getContent();
      // Signature validation does not follow the manifest's own reference, so the signature stays
      // valid; only validating that reference shows the change.
      assertEquals(!changed, ((Reference) ((Manifest) content.get(0)).getReferences().get(0)).validate(ctx));
      SignatureProperty prop = (SignatureProperty) ((SignatureProperties) content.get(1)).getProperties().get(0);
      assertEquals("#s", prop.getTarget());
      assertEquals("text/xml", ((XMLObject) sig.getObjects().get(1)).getMimeType());
      // Changing e to "y" at the end of the first pass is what the second pass detects.
      signed.getElementById("e").setTextContent("y");
    }
  }

  @Test
  public void referenceOverSuppliedDataWithdrawsTheNamespaceDeclarationsItDistributed() throws Exception {
    Document doc = parse(DOC);
    DOMSignContext sc = new DOMSignContext(rsa().getPrivate(), doc.getDocumentElement());
    // The factory's dereferencer resolves "#e" once, and the resulting Data is handed to
    // newReference, so signing digests this data instead of resolving the URI again.
    Data data = sfac.getURIDereferencer().dereference(reference("#e"), sc);
    Reference ref = sfac.newReference("#e", sfac.newDigestMethod(DigestMethod.SHA256, null), null, data, null, null, null);
    Element e = doc.getElementById("e");
    // In DOC the declaration sits on r, yet after dereferencing, e carries xmlns:a itself.
    assertEquals("urn:a", e.getAttribute("xmlns:a"));
    sfac.newXMLSignature(signedInfo(RSA_SHA256, ref), null).sign(sc);
    // The validation result is not checked; only the effect on e is checked below.
    ref.validate(new DOMValidateContext(rsa().getPublic(), signatureElement(doc)));
    assertNull(e.getAttributeNode("xmlns:a"));
  }

  @Test
  public void cachedReferenceOverSuppliedOctetsValidatesAfterSigning() throws Exception {
    Document doc = parse("<r/>");
    // The octets come as a stream, not a URI the dereferencer can resolve; the URI "urn:x" is only
    // written into the Reference.
    Data data = new OctetStreamData(new ByteArrayInputStream("hello".getBytes("ASCII")));
    Reference ref = sfac.newReference("urn:x", sfac.newDigestMethod(DigestMethod.SHA256, null), null, data, null, null, null);
    sfac.newXMLSignature(signedInfo(RSA_SHA256, ref), null)
        .sign(with(new DOMSignContext(rsa().getPrivate(), doc.getDocumentElement()), CACHE_REFERENCE, true));
    // The same Reference object validates right after signing, with CACHE_REFERENCE set in both
    // contexts.
    assertTrue(ref.validate(with(new DOMValidateContext(rsa().getPublic(), signatureElement(doc)), CACHE_REFERENCE, true)));
  }

  /** A base with an authority and an empty path takes a relative URI at its root: 'http://x' and 'c' give 'http://x/c'. */
  @Test
  public void relativeURIsJoinABaseWithAnEmptyPathAtItsRoot() throws Exception {
    // Canonical XML 1.1 writes the inherited xml:base into the apex element joined with its own
    // value, as the expected digest input shows.
    Reference ref = reference("#e", "http://www.w3.org/2006/12/xml-c14n11");
    sign(parse("<!DOCTYPE r [<!ATTLIST e Id ID #IMPLIED>]><r xml:base=\"http://x\"><e Id=\"e\" xml:base=\"c\"/></r>"),
        signedInfo(RSA_SHA256, ref), rsa().getPrivate(), null, CACHE_REFERENCE, true);
    assertEquals("<e Id=\"e\" xml:base=\"http://x/c\"></e>", text(ref.getDigestInputStream()));
    DOMSignContext sc = new DOMSignContext(rsa().getPrivate(), parse("<r/>").getDocumentElement());
    sc.setBaseURI("file://localhost");
    try {
      sfac.getURIDereferencer().dereference(reference("none.xml"), sc);
      fail();
    } catch (URIReferenceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("'file://localhost/none.xml'"));
    }
  }
}
