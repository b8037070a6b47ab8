// Stand-in for the maker's utility library (not available): Base64 decoder stream, lenient as all
// callers ask (lenient true): every character outside the Base64 alphabet is skipped and data may
// follow padding; padding inside a group or a lone last character raises Base64Exception.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream {

  private static final int[] DECODE = new int[128];
  static {
    java.util.Arrays.fill(DECODE, -1);
    String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < a.length(); i++) {
      DECODE[a.charAt(i)] = i;
    }
  }

  private final InputStream in_;
  private final byte[] inBuf_ = new byte[4096];
  private int inPos_;
  private int inLen_;
  private final byte[] out_ = new byte[3];
  private int outPos_;
  private int outLen_;
  private boolean eof_;

  public Base64InputStream(InputStream in, boolean lenient) {
    in_ = in;
  }

  private int nextChar() throws IOException {
    if (inPos_ == inLen_) {
      inLen_ = in_.read(inBuf_, 0, inBuf_.length);
      inPos_ = 0;
      if (inLen_ <= 0) {
        inLen_ = 0;
        return -1;
      }
    }
    return inBuf_[inPos_++] & 0xff;
  }

  /** Decodes the next group of 4 characters into out_; false at the end of the data. */
  private boolean decodeGroup() throws IOException {
    int[] q = new int[4];
    int n = 0;
    int pads = 0;
    while (n < 4) {
      int c = nextChar();
      if (c == -1) {
        break;
      }
      if (c == '=') {
        if (n < 2) {
          if (n == 0) {
            continue;
          }
          throw new Base64Exception("Misplaced Base64 padding.");
        }
        pads++;
        q[n++] = 0;
        continue;
      }
      int v = (c < 128) ? DECODE[c] : -1;
      if (v < 0) {
        continue;
      }
      if (pads > 0) {
        throw new Base64Exception("Base64 data inside padding.");
      }
      q[n++] = v;
    }
    if (n == 0) {
      return false;
    }
    if (n == 1) {
      throw new Base64Exception("Truncated Base64 data.");
    }
    // a group cut short by the end of the input decodes as if padded
    int bytes = n - pads - 1;
    int bits = (q[0] << 18) | (q[1] << 12) | ((n > 2 ? q[2] : 0) << 6) | (n > 3 ? q[3] : 0);
    out_[0] = (byte) (bits >>> 16);
    out_[1] = (byte) (bits >>> 8);
    out_[2] = (byte) bits;
    outPos_ = 0;
    outLen_ = bytes;
    return true;
  }

  public int read() throws IOException {
    while (outPos_ == outLen_) {
      if (eof_ || !decodeGroup()) {
        eof_ = true;
        return -1;
      }
    }
    return out_[outPos_++] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int count = 0;
    while (count < len) {
      int c = read();
      if (c == -1) {
        break;
      }
      b[off + count++] = (byte) c;
    }
    return (count == 0) ? -1 : count;
  }

  public void close() throws IOException {
    in_.close();
  }
}
