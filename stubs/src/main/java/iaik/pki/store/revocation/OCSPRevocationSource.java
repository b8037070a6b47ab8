// Stand-in for the maker's PKI library (not available): an OCSP response as a revocation source. The
// stand-in PKI module works offline and never produces one; callers only test for the type.
package iaik.pki.store.revocation;

public interface OCSPRevocationSource extends RevocationSource {

  /** The DER encoded OCSP response. */
  byte[] getOCSPResponse();
}
