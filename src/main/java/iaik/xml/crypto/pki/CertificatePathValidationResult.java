package iaik.xml.crypto.pki;

import java.util.List;

/**
 * The result of a certificate path validation.
 */
public interface CertificatePathValidationResult {

  /**
   * @return whether a certificate could be retrieved for validation
   */
  public boolean couldRetrieveCertificate();

  /**
   * @return the certificate chain built
   */
  public List getCertificateChain();

  /**
   * @return the number of chains which could be built
   */
  public int getChainsCount();

  /**
   * @return the index of the failing certificate in the chain
   */
  public int getFailIndex();

  /**
   * @return the reason of failure
   */
  public String getFailedReason();

  /**
   * @return the list of {@link RevocationData} objects
   */
  public List getRevocationDataList();

  /**
   * @return whether the certificate is valid
   */
  public boolean isCertificateValid();

  /**
   * @return whether the key usage is valid
   */
  public boolean isKeyUsageValid();

}
