package iaik.xml.crypto.pki;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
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

/** Certificates and CRLs for tests, signed with SHA256withRSA; dates in days from now. */
public class TestPki {

  static final AlgorithmIdentifier ALG =
      new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
  static long serial = System.currentTimeMillis();

  static Time day(int days) {
    return new Time(new Date(System.currentTimeMillis() + days * 86400000L));
  }

  static byte[] signed(ASN1Encodable tbs, PrivateKey signer) throws Exception {
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(signer);
    s.update(tbs.toASN1Primitive().getEncoded());
    return new DERSequence(new ASN1Encodable[] { tbs, ALG, new DERBitString(s.sign()) }).getEncoded();
  }

  /** A certificate; a CA (basic constraints) if keyUsage has keyCertSign, no KeyUsage if 0. */
  public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
      int from, int to, int keyUsage) throws Exception {
    V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
    g.setSerialNumber(new ASN1Integer(serial++));
    g.setSignature(ALG);
    g.setIssuer(new X500Name(issuer));
    g.setSubject(new X500Name(subject));
    g.setStartDate(day(from));
    g.setEndDate(day(to));
    g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    ExtensionsGenerator e = new ExtensionsGenerator();
    if ((keyUsage & KeyUsage.keyCertSign) != 0) {
      e.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    }
    if (keyUsage != 0) e.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    if (!e.isEmpty()) g.setExtensions(e.generate());
    return new X509Certificate(signed(g.generateTBSCertificate(), signer));
  }

  /** A CRL issued yesterday, listing the given serial numbers as revoked yesterday. */
  public static X509CRL crl(String issuer, PrivateKey signer, BigInteger... revoked) throws Exception {
    V2TBSCertListGenerator g = new V2TBSCertListGenerator();
    g.setSignature(ALG);
    g.setIssuer(new X500Name(issuer));
    g.setThisUpdate(day(-1));
    g.setNextUpdate(day(7));
    for (BigInteger s : revoked) g.addCRLEntry(new ASN1Integer(s), day(-1), 0);
    return new X509CRL(signed(g.generateTBSCertList(), signer));
  }
}
