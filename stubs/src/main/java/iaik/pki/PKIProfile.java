// Stand-in for the maker's PKI library (not available): how a PKI module validates. The stand-in
// module validates one way (see PKIModule), so a profile only names it.
package iaik.pki;

public class PKIProfile {
}
