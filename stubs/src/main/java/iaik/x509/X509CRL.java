// Stand-in for the maker's X.509 library (not available): an X.509 CRL that wraps the JDK's parsed
// CRL and delegates to it; the issuer DN is given as iaik.asn1.structures.Name.
package iaik.x509;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl_;

  /** Parses the DER (or PEM) encoded CRL. */
  public X509CRL(byte[] encoded) throws CRLException {
    if (encoded == null) {
      throw new CRLException("No CRL encoding given.");
    }
    try {
      // As with the certificate stub, the JDK's SUN parser decides what is accepted here, unlike
      // the IAIK class, which decodes the CRL itself.
      crl_ = (java.security.cert.X509CRL)
        X509Certificate.jdkFactory().generateCRL(new ByteArrayInputStream(encoded));
    } catch (CertificateException e) {
      throw new CRLException(e.getMessage());
    }
  }

  public Name getIssuerDN() {
    return new Name(crl_.getIssuerX500Principal());
  }

  public X500Principal getIssuerX500Principal() {
    return crl_.getIssuerX500Principal();
  }

  public byte[] getEncoded() throws CRLException {
    return crl_.getEncoded();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl_.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl_.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl_.getVersion();
  }

  public Date getThisUpdate() {
    return crl_.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl_.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl_.getRevokedCertificate(serialNumber);
  }

  public Set getRevokedCertificates() {
    return crl_.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl_.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl_.getSignature();
  }

  public String getSigAlgName() {
    return crl_.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl_.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl_.getSigAlgParams();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl_.hasUnsupportedCriticalExtension();
  }

  public Set getCriticalExtensionOIDs() {
    return crl_.getCriticalExtensionOIDs();
  }

  public Set getNonCriticalExtensionOIDs() {
    return crl_.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl_.getExtensionValue(oid);
  }

  public boolean isRevoked(Certificate cert) {
    return crl_.isRevoked(cert);
  }

  public String toString() {
    return crl_.toString();
  }
}
