/*
 * Shared test base: registers the XSecProvider once per JVM in its static initializer and obtains
 * DOM signature, key-info and encryption factories from it. Its helpers build SignedInfo and
 * Reference objects, sign, validate and move documents through UTF-8 text. The signing helpers all
 * end in sign, which builds a DOMSignContext on the document element, applies name/value context
 * properties through with, and returns a freshly parsed copy of the serialized result. validate
 * and validateContext find the first ds:Signature of a document and check it. Key pairs come from
 * the default JCA providers, except EC pairs from the provider EccProviderAdapter picks; the RSA
 * pair is made once and shared.
 */
package iaik.xml.crypto;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.XMLEncryptionFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Shared set-up of the tests: the provider registered as a caller does, factories, documents, keys. */
public abstract class TestSupport {

  public static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

  protected static XMLSignatureFactory sfac;
  protected static KeyInfoFactory kfac;
  protected static XMLEncryptionFactory efac;
  private static KeyPair rsa;

  static {
    // Registration runs before the factories are looked up by provider name, since getInstance
    // with an unregistered name throws NoSuchProviderException.
    XSecProvider.addAsProvider(false);
    try {
      sfac = XMLSignatureFactory.getInstance("DOM", XSecProvider.NAME);
      kfac = KeyInfoFactory.getInstance("DOM", XSecProvider.NAME);
      efac = XMLEncryptionFactory.getInstance("DOM", XSecProvider.NAME);
    } catch (java.security.NoSuchProviderException e) {
      // A missing provider makes class initialization fail, so every test class extending this one
      // errors out.
      throw new ExceptionInInitializerError(e);
    }
  }

  public static Document parse(String xml) throws Exception {
    // The XML text is encoded as UTF-8 bytes before parsing.
    return DOMUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  public static String serialize(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtils.serialize(doc, out);
    return out.toString("UTF-8");
  }

  public static KeyPair keyPair(String alg, int size) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
    kpg.initialize(size);
    return kpg.generateKeyPair();
  }

  /** An EC key pair of the ECC library EccProviderAdapter picked, on a named curve or explicit parameters. */
  public static KeyPair ecKeyPair(AlgorithmParameterSpec curve) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA", EccProviderAdapter.getEccProvider());
    kpg.initialize(curve);
    return kpg.generateKeyPair();
  }

  public static synchronized KeyPair rsa() throws Exception {
    // One 2048-bit pair, generated on first use and kept for the JVM; the tests and TestCerts'
    // end-entity certificate rely on all getting the same key.
    if (rsa == null) rsa = keyPair("RSA", 2048);
    return rsa;
  }

  public static Element signatureElement(Document doc) {
    // The first ds:Signature in document order; null when the document has none.
    return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
  }

  public static Reference reference(String uri, List transforms) throws Exception {
    // SHA-256 digest with no Type or Id.
    return sfac.newReference(uri, sfac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
  }

  public static SignedInfo signedInfo(String signatureMethod, List references) throws Exception {
    // Inclusive canonicalization without comments, and no signature method parameters.
    return sfac.newSignedInfo(
        sfac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        sfac.newSignatureMethod(signatureMethod, null), references);
  }

  public static SignedInfo signedInfo(String signatureMethod, Reference reference) throws Exception {
    return signedInfo(signatureMethod, Collections.singletonList(reference));
  }

  /** The order document, canonicalized, as an enveloped signature over it digests it. */
  public static final String ORDER = "<order id=\"o1\"><item sku=\"42\">Widget</item></order>";

  public static <C extends XMLCryptoContext> C with(C context, Object... properties) {
    // Properties come in name, value pairs: each name must be a String, and an odd count throws at
    // the last index.
    for (int i = 0; i < properties.length; i += 2) context.setProperty((String) properties[i], properties[i + 1]);
    return context;
  }

  /** Signs the document enveloped (reference "", SHA-256) and returns it serialized and parsed again. */
  public static Document signEnveloped(Document doc, String signatureMethod, PrivateKey key, KeyInfo keyInfo)
      throws Exception {
    // Reference "" covers the whole document; the enveloped transform removes the Signature from
    // it before digesting.
    return sign(doc, signedInfo(signatureMethod, reference("", Collections.singletonList(
        sfac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)))), key, keyInfo);
  }

  /** Signs the order document with an enveloped signature (no KeyInfo); context properties as name, value pairs. */
  public static Document signOrder(SignatureMethod sm, DigestMethod dm, Key key, Object... properties)
      throws Exception {
    SignedInfo si = sfac.newSignedInfo(
        sfac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), sm,
        Collections.singletonList(sfac.newReference("", dm, Collections.singletonList(
            sfac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null)));
    return sign(parse(ORDER), si, key, null, properties);
  }

  /** Signs with the signature as last child of the document element; returns it serialized and parsed again. */
  public static Document sign(Document doc, SignedInfo si, Key key, KeyInfo keyInfo, Object... properties)
      throws Exception {
    // A DOMSignContext with the document element as parent appends the Signature as its last
    // child, so the document passed in is changed.
    sfac.newXMLSignature(si, keyInfo).sign(with(new DOMSignContext(key, doc.getDocumentElement()), properties));
    // Serializing and parsing again means validation sees the signature as stored text, not the
    // nodes the signer built.
    return parse(serialize(doc));
  }

  public static DOMValidateContext validateContext(Document doc, Key key, Object... properties) {
    return with(new DOMValidateContext(key, signatureElement(doc)), properties);
  }

  public static boolean validate(Document doc, Key key, Object... properties) throws Exception {
    DOMValidateContext ctx = validateContext(doc, key, properties);
    // Unmarshals through the same context it then validates with, so the properties apply to both
    // steps.
    return sfac.unmarshalXMLSignature(ctx).validate(ctx);
  }

  public static String text(InputStream in) {
    // The delimiter \A matches only at the start of input, so the whole stream is one token; an
    // empty stream has no token and gives an empty string.
    Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return all.hasNext() ? all.next() : "";
  }

  /** Starts the class's main in a JVM of its own, on this test's class path, its output merged. */
  public static Process runMain(Class main) throws Exception {
    // Errors are merged into standard output, so a caller reads one stream; reading it fully
    // before waitFor keeps the child from blocking on a full pipe.
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true).start();
  }
}
