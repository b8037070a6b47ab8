// Stand-in for the maker's utility library (not available): wipes sensitive key material.
package iaik.utils;

import java.util.Arrays;

public class CriticalObject {

  private CriticalObject() {
  }

  /** Overwrites the array with zeros; null is ignored. */
  public static void destroy(byte[] data) {
    if (data != null) {
      Arrays.fill(data, (byte) 0);
    }
  }
}
