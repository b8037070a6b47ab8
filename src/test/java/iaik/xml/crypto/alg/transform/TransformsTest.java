/*
 * Tests transforms and canonicalization by signing a document with one reference, keeping the
 * reference's digest input and comparing it with the expected octets. digestInput signs through
 * TestSupport with CACHE_REFERENCE set, so the Reference keeps its pre-digest data, then validates
 * the re-parsed document with the public key. Other tests call transforms directly on a node set,
 * or run the JDK's XSLT in a child JVM because that switch affects the whole JVM. One delegates a
 * TransformService to another provider and signs twice.
 */
package iaik.xml.crypto.alg.transform;

import static iaik.xml.crypto.dom.DOMCryptoContext.CACHE_REFERENCE;
import static iaik.xml.crypto.dom.DOMCryptoContext.SIGN_OVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XSecProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TransformsTest extends TestSupport {

  /**
   * The internal DTD makes Id of a:e and of b an ID attribute, which #e, #b, id('e') and id('b')
   * need to find them; b's content is base64 text broken over two lines.
   */
  static final String DOC = "<!DOCTYPE r [<!ATTLIST a:e Id ID #IMPLIED><!ATTLIST b Id ID #IMPLIED>]>"
      + "<r xmlns:a=\"urn:a\"><a:e Id=\"e\">x<!--c--><a:s>keep</a:s><a:s>drop</a:s></a:e><b Id=\"b\">SGVs\nbG8=</b></r>";

  static Transform transform(String algorithm, TransformParameterSpec spec) throws Exception {
    return sfac.newTransform(algorithm, spec);
  }

  /** Signs xml with one reference, checks that the signature validates, returns the digest input. */
  static String digestInput(String xml, String uri, Transform... transforms) throws Exception {
    Reference ref = reference(uri, Arrays.asList(transforms));
    // Validation runs on the re-parsed copy, while the returned digest input comes from the
    // Reference used for signing.
    assertTrue(validate(sign(parse(xml), signedInfo(RSA_SHA256, ref), rsa().getPrivate(), null, CACHE_REFERENCE, true),
        rsa().getPublic()));
    return text(ref.getDigestInputStream());
  }

  @Test
  public void canonicalization() throws Exception {
    String xml = "<!DOCTYPE r [<!ATTLIST a:e Id ID #IMPLIED>]><r xmlns=\"urn:d\" xmlns:a=\"urn:a\" xmlns:b=\"urn:b\""
        + " xml:lang=\"de\" xml:id=\"r\" xml:base=\"http://x/my%20dir/\"><m xml:base=\"c/d\"><a:e Id=\"e\" z=\"1\" a:y=\"2\""
        + " b=\"3\">\n<!--c--><b:x   q = \"&#x9;&quot;&lt;&gt;\"/>&#xD;<c/></a:e></m></r>";
    // The XPointer URI selects a:e and, unlike a bare #e, keeps comments, so the with-comments
    // algorithms show the comment.
    String uri = "#xpointer(id('e'))", tail = "\n<b:x q=\"&#x9;&quot;&lt;>\"></b:x>&#xD;<c></c></a:e>";
    String c14n11 = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
    // Inclusive C14N copies the ancestors' namespace declarations and xml: attributes onto a:e and
    // sorts attributes: unqualified ones by name (Id, b, z), then qualified ones by namespace URI,
    // so xml: attributes come before a:y. Whitespace around = is dropped, the tab and quote stay
    // escaped, > is written literally, the carriage return stays &#xD;, and empty elements become
    // start and end tags.
    assertEquals("<a:e xmlns=\"urn:d\" xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" Id=\"e\" b=\"3\" z=\"1\" xml:base=\"c/d\""
        + " xml:id=\"r\" xml:lang=\"de\" a:y=\"2\">" + tail,
        digestInput(xml, uri, transform(CanonicalizationMethod.INCLUSIVE, null)));
    assertEquals("<a:e xmlns=\"urn:d\" xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" Id=\"e\" b=\"3\" z=\"1\""
        + " xml:base=\"http://x/my%20dir/c/d\" xml:lang=\"de\" a:y=\"2\">" + tail.replace("\n", "\n<!--c-->"),
        digestInput(xml, uri, transform(c14n11, null)));
    // Exclusive C14N declares each namespace only where it is visibly used (a on a:e, b on b:x,
    // the default on c) and copies no xml: attributes.
    assertEquals("<a:e xmlns:a=\"urn:a\" Id=\"e\" b=\"3\" z=\"1\" a:y=\"2\">\n<b:x xmlns:b=\"urn:b\" q=\"&#x9;&quot;&lt;>\">"
        + "</b:x>&#xD;<c xmlns=\"urn:d\"></c></a:e>", digestInput(xml, uri, transform(CanonicalizationMethod.EXCLUSIVE, null)));
    // Putting b in the prefix list moves its declaration up to the apex, as inclusive C14N would.
    assertEquals("<a:e xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" Id=\"e\" b=\"3\" z=\"1\" a:y=\"2\">\n<!--c--><b:x"
        + " q=\"&#x9;&quot;&lt;>\"></b:x>&#xD;<c xmlns=\"urn:d\"></c></a:e>", digestInput(xml, uri,
        transform(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, new ExcC14NParameterSpec(Arrays.asList("b")))));

    // as the CanonicalizationMethod of SignedInfo, its InclusiveNamespaces read back on validation
    SignedInfo si = sfac.newSignedInfo(sfac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
        new ExcC14NParameterSpec(Arrays.asList("b"))), sfac.newSignatureMethod(RSA_SHA256, null),
        Collections.singletonList(reference(uri, null)));
    // The signature is appended inside r, so r's xmlns:b is in scope of SignedInfo.
    Document signed = sign(parse(xml), si, rsa().getPrivate(), null, CACHE_REFERENCE, true);
    // The prefix list pulls xmlns:b onto SignedInfo and is written out as an InclusiveNamespaces
    // child; validation must read it back from the parsed document to reach the same octets.
    assertTrue(text(si.getCanonicalizedData()).startsWith("<SignedInfo xmlns=\"" + XMLSignature.XMLNS
        + "\" xmlns:b=\"urn:b\"><CanonicalizationMethod Algorithm=\"" + CanonicalizationMethod.EXCLUSIVE
        + "\"><InclusiveNamespaces xmlns=\"" + CanonicalizationMethod.EXCLUSIVE + "\" PrefixList=\"b\"></InclusiveNamespaces>"));
    assertTrue(validate(signed, rsa().getPublic()));
  }

  @Test
  public void base64DecodesTheTextOfANodeSet() throws Exception {
    // The transform takes the text of #b's node set and decodes it, skipping the line break.
    assertEquals("Hello", digestInput(DOC, "#b", transform(Transform.BASE64, null)));
  }

  @Test
  public void xpathFilterWithHere() throws Exception {
    // For a node inside the Signature that holds here(), the union adds nothing and both counts
    // are equal, so the node is dropped; any other node adds one and is kept. The result is the
    // whole document without the Signature and, since the URI is "", without the comment.
    assertEquals("<r xmlns:a=\"urn:a\"><a:e Id=\"e\">x<a:s>keep</a:s><a:s>drop</a:s></a:e><b Id=\"b\">SGVs\nbG8=</b></r>",
        digestInput(DOC, "", transform(Transform.XPATH, new XPathFilterParameterSpec("count(ancestor-or-self::ds:Signature"
            + " | here()/ancestor::ds:Signature[1]) > count(ancestor-or-self::ds:Signature)",
            Collections.singletonMap("ds", XMLSignature.XMLNS)))));
  }

  @Test
  public void xpathFilter2IntersectSubtractUnion() throws Exception {
    // Intersect keeps a:e's subtree, subtract removes the second a:s, and union adds b back;
    // inclusive C14N gives each apex r's xmlns:a.
    assertEquals("<a:e xmlns:a=\"urn:a\" Id=\"e\">x<a:s>keep</a:s></a:e><b xmlns:a=\"urn:a\" Id=\"b\">SGVs\nbG8=</b>",
        digestInput(DOC, "", transform(Transform.XPATH2, new XPathFilter2ParameterSpec(Arrays.asList(
            new XPathType("//a:e", XPathType.Filter.INTERSECT, Collections.singletonMap("a", "urn:a")),
            new XPathType("//a:s[2]", XPathType.Filter.SUBTRACT, Collections.singletonMap("a", "urn:a")),
            new XPathType("id('b')", XPathType.Filter.UNION))))));
  }

  /**
   * Shared tail of both XSLT expectations.
   */
  static final String ITEMS = "<r:i n=\"1\">keep</r:i><r:i n=\"2\">drop</r:i></r:list>";

  /** Signs #e through a stylesheet with literal result elements; validates after the re-parse and after a change. */
  static String xslt() throws Exception {
    // The stylesheet turns every a:s of the input into a numbered r:i. exclude-result-prefixes
    // keeps xmlns:a off the output, and omitting the XML declaration makes the output start at
    // r:list.
    String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:a=\"urn:a\""
        + " exclude-result-prefixes=\"a\"><xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/\">"
        + "<r:list xmlns:r=\"urn:r\" a=\"1\"><xsl:for-each select=\"//a:s\"><r:i n=\"{position()}\">"
        + "<xsl:value-of select=\".\"/></r:i></xsl:for-each></r:list></xsl:template></xsl:stylesheet>";
    Reference ref = reference("#e", Collections.singletonList(transform(Transform.XSLT,
        new XSLTTransformParameterSpec(new DOMStructure(parse(xsl).getDocumentElement())))));
    Document signed = sign(parse(DOC), signedInfo(RSA_SHA256, ref), rsa().getPrivate(), null, CACHE_REFERENCE, true);
    assertTrue(validate(signed, rsa().getPublic()));
    // Changing the second a:s changes the stylesheet output, so the digest no longer matches.
    signed.getElementsByTagNameNS("urn:a", "s").item(1).setTextContent("changed");
    assertFalse(validate(signed, rsa().getPublic()));
    return text(ref.getDigestInputStream());
  }

  static String xsltService() throws Exception {
    // The class name shows which XSLT implementation the provider uses.
    return TransformService.getInstance(Transform.XSLT, "DOM", XSecProvider.NAME).getClass().getSimpleName();
  }

  @Test
  public void xsltWithXalan() throws Exception {
    // Attribute order comes from the XSLT serializer: here xmlns:r comes before a.
    assertEquals("<r:list xmlns:r=\"urn:r\" a=\"1\">" + ITEMS, xslt());
    assertEquals("XSLTTransformService", xsltService());
  }

  /** Runs the XSLT job with the JDK's own XSLT: the switch holds for the whole JVM, so it runs in one of its own. */
  public static class Jdk {
    public static void main(String[] args) throws Exception {
      // Set first, so that xslt() and xsltService() both run after the switch.
      XSecProvider.setJDKsXercesXalan();
      String result = xslt();
      // Prints the service name, a space and the digest input, which the parent compares as one
      // string.
      System.out.print(xsltService() + " " + result);
    }
  }

  @Test
  public void xsltWithTheJdksXslt() throws Exception {
    Process java = runMain(Jdk.class);
    // All output is read before waitFor. The JDK serializer puts a before xmlns:r, and exit code 0
    // means main ended without an uncaught exception.
    assertEquals("XSLTTransformServiceJDK <r:list a=\"1\" xmlns:r=\"urn:r\">" + ITEMS, text(java.getInputStream()));
    assertEquals(0, java.waitFor());
  }

  @Test
  public void exclusiveCanonicalizationWithTheDefaultNamespaceInItsPrefixList() throws Exception {
    String xml = "<!DOCTYPE r [<!ATTLIST a:e Id ID #IMPLIED>]><r xmlns=\"urn:d\" xmlns:a=\"urn:a\"><a:e Id=\"e\">x</a:e></r>";
    // An empty string in the prefix list stands for the default namespace, so xmlns="urn:d" is
    // rendered on a:e even though a:e doesn't use it.
    assertEquals("<a:e xmlns=\"urn:d\" xmlns:a=\"urn:a\" Id=\"e\">x</a:e>", digestInput(xml, "#e",
        transform(CanonicalizationMethod.EXCLUSIVE, new ExcC14NParameterSpec(Collections.singletonList("")))));
  }

  @Test
  public void xpathFilter2ParametersGivenAsNodesOfTheSignedDocument() throws Exception {
    Document doc = parse(DOC);
    DocumentFragment params = doc.createDocumentFragment();
    // Each XPath element carries the XPath Filter 2.0 namespace, a Filter attribute and, declared
    // in the xmlns namespace, a prefix a for its expression.
    for (String[] filter : new String[][] {{"intersect", "//a:e"}, {"subtract", "//a:s[2]"}}) {
      Element xpath = doc.createElementNS(Transform.XPATH2, "XPath");
      xpath.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", Transform.XPATH2);
      xpath.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:a", "urn:a");
      xpath.setAttribute("Filter", filter[0]);
      xpath.setTextContent(filter[1]);
      params.appendChild(xpath);
    }
    // Only the first XPath node is passed, yet the result shows its sibling's subtract filter
    // applied too.
    Reference ref = reference("", Collections.singletonList(sfac.newTransform(Transform.XPATH2,
        new DOMStructure(params.getFirstChild()))));
    sign(doc, signedInfo(RSA_SHA256, ref), rsa().getPrivate(), null, CACHE_REFERENCE, true);
    // Intersect then subtract with no union, so b is left out.
    assertEquals("<a:e xmlns:a=\"urn:a\" Id=\"e\">x<a:s>keep</a:s></a:e>", text(ref.getDigestInputStream()));
  }

  @Test
  public void xpathFilter2OverANodeSetThatStartsWithTheDocument() throws Exception {
    Document doc = parse("<r><a>x</a><b>y</b></r>");
    Node r = doc.getDocumentElement(), a = r.getFirstChild(), b = r.getLastChild();
    // A hand-made node set listing the document node first, then r, a and b with their text nodes.
    final List nodes = Arrays.asList(doc, r, a, a.getFirstChild(), b, b.getFirstChild());
    NodeSetData data = new NodeSetData() {
      public Iterator iterator() {
        return nodes.iterator();
      }
    };
    DOMSignContext sc = new DOMSignContext(rsa().getPrivate(), r);
    // Subtracting //b removes b and its text; the transforms run directly with a sign context,
    // without any signature.
    NodeSetData filtered = (NodeSetData) transform(Transform.XPATH2, new XPathFilter2ParameterSpec(
        Collections.singletonList(new XPathType("//b", XPathType.Filter.SUBTRACT)))).transform(data, sc);
    assertEquals("<r><a>x</a></r>", text(((OctetStreamData) transform(CanonicalizationMethod.INCLUSIVE, null)
        .transform(filtered, sc)).getOctetStream()));
  }

  @Test
  public void signingOverWithATransformServiceOfAnotherProvider() throws Exception {
    String delegation = "TransformService." + CanonicalizationMethod.INCLUSIVE;
    // Inclusive C14N transforms of references are served by the XMLDSig provider instead of this
    // one.
    XSecProvider.setDelegationProvider(delegation, "XMLDSig");
    try {
      Document doc = parse(DOC);
      XMLSignature sig = sfac.newXMLSignature(signedInfo(RSA_SHA256,
          reference("#e", Collections.singletonList(transform(CanonicalizationMethod.INCLUSIVE, null)))), null);
      // The same XMLSignature signs twice with SIGN_OVER set, after #e's text changes each time,
      // and each result must validate.
      for (String text : new String[] {"x", "y"}) {
        doc.getElementById("e").setTextContent(text);
        sig.sign(with(new DOMSignContext(rsa().getPrivate(), doc.getDocumentElement()), SIGN_OVER, true));
        assertTrue(validate(parse(serialize(doc)), rsa().getPublic()));
      }
    } finally {
      // Reset in finally so the delegation can't affect later tests.
      XSecProvider.setDelegationProvider(delegation, null);
    }
  }
}
