/*
 * Exposes the bytes a Canonicalizer produces node by node as an InputStream. Each processNextNode
 * result is held in bytes_ and handed out from pos_. A null result marks the end of the stream,
 * and from then on reads return -1 without calling the canonicalizer again.
 */
package iaik.xml.filter.impl.dsig;

import java.io.IOException;
import java.io.InputStream;

public class CanonInputStream extends InputStream {
    private Canonicalizer canon_;
    /**
     * Starts empty so the first read pulls the first chunk.
     */
    private byte[] bytes_ = new byte[0];
    private int pos_ = 0;

    public CanonInputStream(Canonicalizer canonicalizer) {
        if (canonicalizer == null)
            throw new NullPointerException("Argument 'canonicalizer' can not be null.");
        canon_ = canonicalizer;
    }

    /**
     * Ensures that bytes_ array is valid.
     * @return True if bytes_ is valid and points to next byte to return by read(), false otherwise.
     */
    private boolean ensure() throws IOException {
        // Loops past zero-length chunks; stops for good once bytes_ is null.
        while (bytes_ != null && pos_ >= bytes_.length) {
            bytes_ = canon_.processNextNode();
            pos_ = 0;
        }

        return bytes_ != null;
    }

    public int read() throws IOException {
        // Masking turns a byte such as 0xFF into 255 rather than -1, so only the end of the stream
        // yields -1.
        return ensure() ? bytes_[pos_++] & 0xFF : -1;
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (b == null)
            throw new NullPointerException();
        if ((off < 0) || (off > b.length) || (len < 0) || (off + len > b.length) || (off + len < 0))
            throw new IndexOutOfBoundsException();

        if (len == 0)
            return 0;

        if (! ensure())
            return -1;

        int nread = 0;

        do {
            // Copies as much as both the caller's remaining space and the current chunk allow;
            // with len 10 and a 4-byte chunk, 4 bytes are copied and the next chunk is fetched.
            int l = Math.min(len - nread, bytes_.length - pos_);
            System.arraycopy(bytes_, pos_, b, off + nread, l);
            nread += l;
            pos_ += l;
        } while (nread < len && ensure());

        return nread;
    }
}
