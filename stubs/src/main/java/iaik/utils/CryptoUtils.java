// Stand-in for the maker's utility library (not available): byte-block helpers used by the key wrap
// ciphers (AESKWProxyCipher, DESedeKWProxyCipher).
package iaik.utils;

public class CryptoUtils {

  private CryptoUtils() {
  }

  /** Reverses len bytes of a, starting at off, in place. */
  public static void reverseArray(byte[] a, int off, int len) {
    for (int i = off, j = off + len - 1; i < j; i++, j--) {
      byte t = a[i];
      a[i] = a[j];
      a[j] = t;
    }
  }

  /** True if len bytes of a at aOff equal those of b at bOff. */
  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    return compareBlock(a, aOff, b, bOff, len) < 0;
  }

  /**
   * Returns -1 if len bytes of a at aOff equal those of b at bOff, otherwise the index (from 0,
   * relative to the offsets) of the first differing byte.
   */
  public static int compareBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    for (int i = 0; i < len; i++) {
      if (a[aOff + i] != b[bOff + i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns -1 if both arrays hold the same bytes, otherwise the index of the first difference
   * (the shorter length if one is a prefix of the other).
   */
  public static int compareBlock(byte[] a, byte[] b) {
    int len = Math.min(a.length, b.length);
    int i = compareBlock(a, 0, b, 0, len);
    if (i < 0 && a.length != b.length) {
      return len;
    }
    return i;
  }

  /** Writes intLen ints from in (at inOff) to out (at outOff), each as 4 big-endian bytes. */
  public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int v = in[inOff + i];
      int o = outOff + 4 * i;
      out[o] = (byte) (v >>> 24);
      out[o + 1] = (byte) (v >>> 16);
      out[o + 2] = (byte) (v >>> 8);
      out[o + 3] = (byte) v;
    }
  }

  /** dst[i] = a[i] ^ b[i] for every index of a. dst may be a or b. */
  public static void xorBlock(byte[] a, byte[] b, byte[] dst) {
    for (int i = 0; i < a.length; i++) {
      dst[i] = (byte) (a[i] ^ b[i]);
    }
  }
}
