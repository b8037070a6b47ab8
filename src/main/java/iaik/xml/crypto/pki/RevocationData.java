package iaik.xml.crypto.pki;

import iaik.x509.X509Certificate;

import java.util.List;

/**
 * The revocation data (CRLs, OCSP responses) used for a certificate.
 */
public interface RevocationData {

  /**
   * @return the certificate the revocation data belong to
   */
  public X509Certificate getCertificate();

  /**
   * @return the list of revocation data objects
   */
  public List getRevocationData();

}
