// Stand-in for the maker's PKI library (not available): an OCSP response as a revocation source. The
// stand-in PKI module works offline and never produces one; callers only test for the type.
package iaik.pki.store.revocation;

/**
 * Revocation information from an OCSP response.
 */
public class OCSPRevocationSource implements RevocationSource {

  private final byte[] ocspResponse_;

  /**
   * @param ocspResponse the DER encoded OCSP response
   */
  public OCSPRevocationSource(byte[] ocspResponse) {
    if (ocspResponse == null) {
      throw new NullPointerException("Argument \"ocspResponse\" must not be null.");
    }
    ocspResponse_ = ocspResponse.clone();
  }

  /**
   * @return the DER encoded OCSP response
   */
  public byte[] getOCSPResponse() {
    return ocspResponse_.clone();
  }
}
