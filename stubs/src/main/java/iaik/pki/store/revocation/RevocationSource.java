// Stand-in for the maker's PKI library (not available): where revocation information came from (a CRL
// or an OCSP response).
package iaik.pki.store.revocation;

public interface RevocationSource {
}
