// Stand-in for the maker's ASN.1 library (not available): a distinguished name, kept as a
// javax.security.auth.x500.X500Principal; equal names are equal DNs.
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class Name implements Principal {

  private final X500Principal principal_;

  public Name(X500Principal principal) {
    if (principal == null) {
      throw new NullPointerException("principal");
    }
    principal_ = principal;
  }

  /** The name in RFC 2253 form. */
  public String getRFC2253String() throws RFC2253NameParserException {
    return principal_.getName(X500Principal.RFC2253);
  }

  public String getName() {
    return principal_.getName(X500Principal.RFC2253);
  }

  public boolean equals(Object obj) {
    return (obj instanceof Name) && principal_.equals(((Name) obj).principal_);
  }

  public int hashCode() {
    return principal_.hashCode();
  }

  public String toString() {
    return getName();
  }
}
