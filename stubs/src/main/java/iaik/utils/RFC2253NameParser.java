// Stand-in for the maker's utility library (not available): parses a distinguished name string
// (RFC 2253) into a Name, handing the parsing on to javax.security.auth.x500.X500Principal.
package iaik.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

public class RFC2253NameParser {

  private final String name_;

  public RFC2253NameParser(String name) {
    name_ = name;
  }

  public Name parse() throws RFC2253NameParserException {
    if (name_ == null) {
      throw new RFC2253NameParserException("No name given.");
    }
    try {
      return new Name(new X500Principal(name_));
    } catch (IllegalArgumentException e) {
      throw new RFC2253NameParserException("Invalid distinguished name '" + name_ + "': " + e.getMessage());
    }
  }
}
