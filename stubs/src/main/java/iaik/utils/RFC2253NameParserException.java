// Stand-in for the maker's utility library (not available): a distinguished name that can't be parsed.
package iaik.utils;

public class RFC2253NameParserException extends Exception {

  public RFC2253NameParserException(String message) {
    super(message);
  }
}
