/*
 * Builds X.509 test certificates and CRLs from their to-be-signed parts, signs them and re-reads
 * the DER through the platform CertificateFactory, so callers get standard X509Certificate and
 * X509CRL objects. cert and crl both pick the signature algorithm identifier from the issuer key
 * and put it into the to-be-signed part. They then hand both to signed, which wraps them with the
 * signature value. chain builds the sample CA, end-entity certificate and CRL once per JVM and
 * caches them in static fields; crl reads that cache through chain, so both share one CA key.
 */
package iaik.xml.crypto;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Test certificates and CRLs, built with BouncyCastle's ASN.1 classes, signed SHA-256 with the
 * issuer's RSA, DSA or EC key, and read back through the registered "X.509" CertificateFactory.
 * Names are RFC 2253 strings, taken as javax.security.auth.x500.X500Principal reads them.
 */
public final class TestCerts {

  /**
   * Milliseconds in one day.
   */
  private static final long DAY = 86400000L;
  public static final String CA = "CN=Test CA,O=Example", EE = "CN=Signer,O=Example";
  public static final byte[] EE_SKI = { 1, 2, 3, 4 };

  private static X509Certificate[] chain;
  private static X509CRL crl;

  private TestCerts() {
  }

  /**
   * A sample chain, end-entity first: the certificate of TestSupport.rsa()'s public key (subject EE,
   * serial 7, digitalSignature, SKI EE_SKI) issued by the self-signed CA (serial 1, keyCertSign and
   * cRLSign); and the CA's CRL revoking serial 9.
   */
  public static synchronized X509Certificate[] chain() throws Exception {
    // Lazy and synchronized together with crl(), so all callers share one CA key pair, chain and
    // CRL.
    if (chain == null) {
      KeyPair ca = TestSupport.keyPair("RSA", 2048);
      // Validity starts a day before now, so the certificates are already valid when a test runs,
      // and lasts 366 days from that start.
      Date from = new Date(System.currentTimeMillis() - DAY), to = new Date(from.getTime() + 366 * DAY);
      // The CA certificate is self-signed: its subject, issuer and signing key are all the CA's
      // own.
      chain = new X509Certificate[] {
          cert(EE, TestSupport.rsa().getPublic(), CA, ca.getPrivate(), 7, from, to, false,
              KeyUsage.digitalSignature, EE_SKI),
          cert(CA, ca.getPublic(), CA, ca.getPrivate(), 1, from, to, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null) };
      // The CRL carries the same dates as the certificates and is signed by the same CA key, so it
      // verifies against chain()[1].
      crl = crl(CA, ca.getPrivate(), from, to, 9);
    }
    return chain;
  }

  /** The sample CA's CRL (see chain()). */
  public static synchronized X509CRL crl() throws Exception {
    // Builds the chain and the CRL on first use.
    chain();
    return crl;
  }

  /**
   * A v3 certificate; keyUsage is a BouncyCastle KeyUsage bit mask (0: none), ski the subject key
   * identifier (null: none).
   */
  public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
      long serial, Date notBefore, Date notAfter, boolean ca, int keyUsage, byte[] ski) throws Exception {
    V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
    // X.509 requires the algorithm identifier inside and outside the signed part to match, so one
    // value serves both.
    AlgorithmIdentifier alg = algorithm(issuerKey);
    g.setSerialNumber(new ASN1Integer(serial));
    g.setSignature(alg);
    g.setIssuer(name(issuer));
    g.setSubject(name(subject));
    g.setStartDate(new Time(notBefore));
    g.setEndDate(new Time(notAfter));
    // The key's encoding is taken as a SubjectPublicKeyInfo as it is, so the key must encode in
    // X.509 form.
    g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    ExtensionsGenerator x = new ExtensionsGenerator();
    // Basic constraints are always present and critical; keyUsage is added only when the mask is
    // not zero, also critical; the subject key identifier is non-critical.
    x.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    if (keyUsage != 0) x.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    if (ski != null) x.addExtension(Extension.subjectKeyIdentifier, false, new DEROctetString(ski));
    g.setExtensions(x.generate());
    // Re-reading through the factory yields a platform certificate object and fails early on a
    // malformed encoding.
    return (X509Certificate) factory().generateCertificate(
        new ByteArrayInputStream(signed(g.generateTBSCertificate(), alg, issuerKey)));
  }

  /** A v2 CRL of the issuer, revoking the given serial numbers as of thisUpdate. */
  public static X509CRL crl(String issuer, PrivateKey issuerKey, Date thisUpdate, Date nextUpdate,
      long... revoked) throws Exception {
    V2TBSCertListGenerator g = new V2TBSCertListGenerator();
    AlgorithmIdentifier alg = algorithm(issuerKey);
    g.setSignature(alg);
    g.setIssuer(name(issuer));
    g.setThisUpdate(new Time(thisUpdate));
    g.setNextUpdate(new Time(nextUpdate));
    for (long serial : revoked) {
      // Every listed serial is revoked as of thisUpdate; an empty list gives a CRL with no
      // entries.
      g.addCRLEntry(new ASN1Integer(serial), new Time(thisUpdate), 0);
    }
    return (X509CRL) factory().generateCRL(
        new ByteArrayInputStream(signed(g.generateTBSCertList(), alg, issuerKey)));
  }

  private static CertificateFactory factory() throws Exception {
    return CertificateFactory.getInstance("X.509");
  }

  private static X500Name name(String rfc2253) {
    // Going through X500Principal's DER encoding makes the RFC 2253 parsing that of the JDK rather
    // than BouncyCastle's.
    return X500Name.getInstance(new X500Principal(rfc2253).getEncoded());
  }

  private static AlgorithmIdentifier algorithm(PrivateKey key) {
    // RSA keys get their identifier with an explicit NULL parameter. DSA gets its own, and every
    // other algorithm, EC included, gets the third; neither carries parameters.
    String alg = key.getAlgorithm();
    if (alg.equals("RSA")) {
      return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11"), DERNull.INSTANCE);
    }
    return new AlgorithmIdentifier(new ASN1ObjectIdentifier(alg.equals("DSA")
        ? "2.16.840.1.101.3.4.3.2" : "1.2.840.10045.4.3.2"));
  }

  private static byte[] signed(ASN1Encodable tbs, AlgorithmIdentifier alg, PrivateKey key) throws Exception {
    String a = key.getAlgorithm();
    // The JCA name follows from the key algorithm: RSA gives SHA256withRSA, DSA gives
    // SHA256withDSA, EC gives SHA256withECDSA.
    Signature s = Signature.getInstance("SHA256with" + (a.equals("EC") ? "ECDSA" : a));
    s.initSign(key);
    // The signature covers the DER encoding of the to-be-signed part.
    s.update(tbs.toASN1Primitive().getEncoded("DER"));
    // Outer SEQUENCE of the to-be-signed part, the algorithm and the signature bits, the layout
    // certificates and CRLs share.
    return new DERSequence(new ASN1Encodable[] { tbs, alg, new DERBitString(s.sign()) }).getEncoded("DER");
  }
}
