// Stand-in for the maker's DES key generator (not available): only the static parity helpers that
// DESedeKWProxyCipher calls. The parity bit of each DES key byte is its lowest bit.
package iaik.security.cipher;

public class DESKeyGenerator {

  /** Whether the 8 key bytes at offset all have odd parity (odd true) or all even parity (odd false). */
  public static boolean checkParity(byte[] key, int offset, boolean odd) {
    for (int i = offset; i < offset + 8; i++) {
      boolean isOdd = (Integer.bitCount(key[i] & 0xFF) & 1) == 1;
      if (isOdd != odd) {
        return false;
      }
    }
    return true;
  }

  /** Sets the lowest bit of each of the 8 key bytes at offset so that every byte has odd parity. */
  public static void adjustParity(byte[] key, int offset) {
    for (int i = offset; i < offset + 8; i++) {
      int high = key[i] & 0xFE;
      key[i] = (byte) (high | ((Integer.bitCount(high) & 1) == 0 ? 1 : 0));
    }
  }
}
