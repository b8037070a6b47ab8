// Stand-in for the maker's PKI library (not available): an OCSP response as a revocation source. The
// stand-in PKI module works offline and never produces one; callers only test for the type.
package iaik.pki.store.revocation;

public class OCSPRevocationSource implements RevocationSource {

  private final byte[] ocspResponse_;

  public OCSPRevocationSource(byte[] ocspResponse) {
    ocspResponse_ = ocspResponse;
  }

  /** @return the DER encoded OCSP response */
  public byte[] getOCSPResponse() {
    return ocspResponse_;
  }
}
