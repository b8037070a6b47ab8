// Stand-in for the maker's PKI library (not available): where revocation information came from.
package iaik.pki.store.revocation;

/**
 * A source of revocation information (a CRL or an OCSP response).
 */
public interface RevocationSource {
}
