// Stand-in for the maker's ASN.1 library (not available): base of the ASN.1 values the project
// builds and reads (DSA/ECDSA signature values, OAEP parameters). Encoding is done by BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class ASN1Object implements ASN1Encodable {
}
