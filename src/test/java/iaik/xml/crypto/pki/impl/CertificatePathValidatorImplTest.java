/*
 * Tests certificate path validation against a small PKI built once in pki(): a self-signed root,
 * an intermediate CA, and an end-entity certificate for the shared RSA signer key. The validator
 * is given a validated XMLSignature, a key selector result or a bare certificate. Each result is
 * checked for its chain, chain count, fail index, key usage and the revocation data used per
 * certificate. All certificates take their serial numbers from one shared counter, so a
 * certificate made inside a test gets a fresh serial.
 */
package iaik.xml.crypto.pki.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIProfile;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.TestCerts;
import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.pki.CertificatePathValidationResult;
import iaik.xml.crypto.pki.CertificatePathValidator;
import iaik.xml.crypto.pki.RevocationData;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class CertificatePathValidatorImplTest extends TestSupport {

  /**
   * Key usage for both CA certificates: certificate signing and CRL signing.
   */
  static final int CA_USAGE = KeyUsage.keyCertSign | KeyUsage.cRLSign;
  static KeyPair root, ca;
  static X509Certificate rootCert, caCert, eeCert;
  static CertificatePathValidator validator;
  /**
   * The next serial number; cert increments it after each use, so serials start at 100 and do not
   * repeat within a run.
   */
  static long serial = 100;

  /** A certificate valid from/to the given days from now; a CA if keyUsage has keyCertSign. */
  static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
      int from, int to, int keyUsage) throws Exception {
    // The keyCertSign bit alone decides the CA flag, so CA_USAGE gives a CA while
    // digitalSignature, keyEncipherment or 0 give an end-entity certificate.
    return (X509Certificate) TestCerts.cert(subject, key, issuer, signer, serial++, day(from), day(to),
        (keyUsage & KeyUsage.keyCertSign) != 0, keyUsage, null);
  }

  /** A CRL issued yesterday, revoking the given serial numbers. */
  static X509CRL crl(String issuer, PrivateKey signer, long... revoked) throws Exception {
    // thisUpdate is day(-1) and nextUpdate is day(7), so the CRL is current whenever a test
    // validates with new Date().
    return (X509CRL) TestCerts.crl(issuer, signer, day(-1), day(7), revoked);
  }

  static Date day(int days) {
    // Day counts are turned into milliseconds in long arithmetic, so day(-2) is 172800000 ms
    // before now; for 365 days the product is 31536000000, which would overflow an int.
    return new Date(System.currentTimeMillis() + days * 86400000L);
  }

  @BeforeClass
  public static void pki() throws Exception {
    root = keyPair("RSA", 1024);
    ca = keyPair("RSA", 1024);
    // Every certificate is valid from two days ago to a year ahead; rootCert is self-signed,
    // caCert is signed by root and eeCert by ca.
    rootCert = cert("CN=Root", root.getPublic(), "CN=Root", root.getPrivate(), -2, 365, CA_USAGE);
    caCert = cert("CN=CA", ca.getPublic(), "CN=Root", root.getPrivate(), -2, 365, CA_USAGE);
    eeCert = cert("CN=Signer", rsa().getPublic(), "CN=CA", ca.getPrivate(), -2, 365,
        KeyUsage.digitalSignature);
    // rootCert is the only trust anchor.
    validator = new CertificatePathValidatorImpl(new PKIConfiguration(
        new java.security.cert.X509Certificate[] { rootCert }), new PKIProfile(), new TransactionId("t1"));
  }

  @Test
  public void signersChainValidatesWithCrlFromSignature() throws Exception {
    X509CRL crl = crl("CN=CA", ca.getPrivate());
    // The KeyInfo carries eeCert, caCert and the CA's CRL but not the root, which the validator
    // has to supply from its trust anchor.
    Document doc = signEnveloped(parse("<order id=\"o1\"/>"), RSA_SHA256, rsa().getPrivate(),
        kfac.newKeyInfo(Collections.singletonList(kfac.newX509Data(Arrays.asList(eeCert, caCert, crl)))));
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureElement(doc));
    XMLSignature sig = sfac.unmarshalXMLSignature(ctx);
    // The signature is validated first, so that sig holds the KeySelectorImpl result with the
    // certificates and CRL that validateCertificate reads from it.
    assertTrue(sig.validate(ctx));

    CertificatePathValidationResult r = validator.validateCertificate(sig, new Date());
    assertTrue(r.getFailedReason(), r.isCertificateValid());
    assertTrue(r.isKeyUsageValid());
    // The chain runs from end entity to root; a fail index of -1 means no certificate failed.
    assertEquals(Arrays.asList(eeCert, caCert, rootCert), r.getCertificateChain());
    assertEquals(1, r.getChainsCount());
    assertEquals(-1, r.getFailIndex());
    List data = r.getRevocationDataList();
    // Two entries are expected: eeCert's, holding the CRL from the signature, and a second entry
    // with no revocation data.
    assertEquals(2, data.size());
    assertEquals(eeCert, ((RevocationData) data.get(0)).getCertificate());
    assertEquals(Collections.singletonList(crl), ((RevocationData) data.get(0)).getRevocationData());
    assertEquals(Collections.EMPTY_LIST, ((RevocationData) data.get(1)).getRevocationData());
  }

  @Test
  public void revokedCertificateFailsWithItsCrl() throws Exception {
    // This CRL revokes eeCert's serial; the certificates are passed CA first, yet the fail index 0
    // refers to the end entity.
    X509CRL crl = crl("CN=CA", ca.getPrivate(), eeCert.getSerialNumber().longValue());
    CertificatePathValidationResult r = validator.validateCertificate(
        new KeySelectorImpl.X509KeySelectorResultImpl(rsa().getPublic(),
            Arrays.asList(caCert, eeCert), Collections.singletonList(crl)), new Date());
    assertFalse(r.isCertificateValid());
    assertEquals(0, r.getFailIndex());
    assertTrue(r.getFailedReason(), r.getFailedReason().contains("revoked"));
    RevocationData data = (RevocationData) r.getRevocationDataList().get(0);
    assertEquals(eeCert, data.getCertificate());
    assertEquals(Collections.singletonList(crl), data.getRevocationData());
    // a key selector result without certificates gives an empty result
    assertFalse(validator.validateCertificate(new KeySelectorImpl.KeySelectorResultImpl(
        rsa().getPublic()), new Date()).couldRetrieveCertificate());
  }

  @Test
  public void untrustedRootAndExpiredCertificateFail() throws Exception {
    KeyPair other = keyPair("RSA", 1024);
    CertificatePathValidationResult r = validator.validateCertificate(
        cert("CN=Signer", rsa().getPublic(), "CN=Other", other.getPrivate(), -2, 365, 0), new Date());
    assertFalse(r.isCertificateValid());
    assertEquals(0, r.getChainsCount());
    assertEquals(0, r.getFailIndex());
    assertTrue(r.getFailedReason(), r.getFailedReason().contains("CN=Other"));

    // Issued directly by the root but expired yesterday and carrying keyEncipherment only, so one
    // chain is found while both the validity check and the key usage check fail at index 0.
    r = validator.validateCertificate(cert("CN=Signer", rsa().getPublic(), "CN=Root", root.getPrivate(),
        -2, -1, KeyUsage.keyEncipherment), new Date());
    assertFalse(r.isCertificateValid());
    assertFalse(r.isKeyUsageValid());
    assertEquals(1, r.getChainsCount());
    assertEquals(0, r.getFailIndex());
  }
}
