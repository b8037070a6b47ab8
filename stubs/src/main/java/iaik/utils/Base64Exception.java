// Stand-in for the maker's utility library (not available): malformed Base64 input.
package iaik.utils;

import java.io.IOException;

public class Base64Exception extends IOException {

  public Base64Exception(String message) {
    super(message);
  }
}
