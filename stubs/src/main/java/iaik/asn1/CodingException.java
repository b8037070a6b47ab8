// Stand-in for the maker's ASN.1 library (not available): thrown when DER encoding or decoding fails.
package iaik.asn1;

public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}
