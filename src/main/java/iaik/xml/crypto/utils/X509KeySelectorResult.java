package iaik.xml.crypto.utils;

import java.util.List;

import javax.xml.crypto.KeySelectorResult;

/**
 * A key selector result carrying X.509 certificates and CRLs.
 * 
 */
public interface X509KeySelectorResult extends KeySelectorResult {

  /**
   * List of certificates.
   * 
   * @return the list of certificates in this result.
   */
  public List getCertificates();

  /**
   * List of CRLs.
   * 
   * @return the list of CRLs in this result.
   */
  public List getCRLs();

}
