// Stand-in for the maker's utility library (not available): Base64 encoder stream. Lines of 76
// characters are separated by the given line break (none if empty). flush() writes the last,
// padded block; callers flush and never close.
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {

  private static final byte[] ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
  private static final int LINE_LENGTH = 76;

  private final byte[] lineBreak_;
  private final byte[] block_ = new byte[3];
  private int blockLen_;
  private int lineLen_;

  public Base64OutputStream(OutputStream out, byte[] lineBreak) {
    super(out);
    lineBreak_ = lineBreak;
  }

  public void write(int b) throws IOException {
    block_[blockLen_++] = (byte) b;
    if (blockLen_ == 3) {
      encodeBlock();
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      write(b[off + i]);
    }
  }

  private void encodeBlock() throws IOException {
    if (lineLen_ >= LINE_LENGTH && lineBreak_.length > 0) {
      out.write(lineBreak_);
      lineLen_ = 0;
    }
    int b0 = block_[0] & 0xff;
    int b1 = blockLen_ > 1 ? block_[1] & 0xff : 0;
    int b2 = blockLen_ > 2 ? block_[2] & 0xff : 0;
    byte[] enc = new byte[4];
    enc[0] = ALPHABET[b0 >>> 2];
    enc[1] = ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)];
    enc[2] = blockLen_ > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : (byte) '=';
    enc[3] = blockLen_ > 2 ? ALPHABET[b2 & 0x3f] : (byte) '=';
    out.write(enc);
    lineLen_ += 4;
    blockLen_ = 0;
  }

  /** Writes the pending bytes as a final padded block, then flushes the underlying stream. */
  public void flush() throws IOException {
    if (blockLen_ > 0) {
      encodeBlock();
    }
    out.flush();
  }
}
