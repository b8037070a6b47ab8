package iaik.xml.filter.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that records every byte read from the wrapped stream, or copies it to a given stream.
 */
public class CachedInputStream extends InputStream {
    protected InputStream in_;
    protected OutputStream cache_;

    public CachedInputStream(InputStream in) {
        this(in, new ByteArrayOutputStream());
    }

    public CachedInputStream(InputStream in, OutputStream copy) {
        if (in == null)
            throw new NullPointerException("Argument 'in' can not be null.");
        in_ = in;
        cache_ = copy;
    }

    public int read() throws IOException {
        int b = in_.read();
        if (b != -1) {
            cache_.write(b);
            cache_.flush();
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int count = in_.read(b, off, len);
        if (count > 0) {
            cache_.write(b, off, count);
            cache_.flush();
        }
        return count;
    }

    public long skip(long n) throws IOException {
        // Skipped bytes are read, so that they are recorded as well.
        long skipped = 0;
        byte[] buf = new byte[512];
        while (skipped < n) {
            int count = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (count < 0)
                break;
            skipped += count;
        }
        return skipped;
    }

    public int available() throws IOException {
        return in_.available();
    }

    public void close() throws IOException {
        in_.close();
    }

    /**
     * Returns the bytes read so far (when constructed without a copy stream).
     */
    public byte[] getCachedBytes() {
        return ((ByteArrayOutputStream) cache_).toByteArray();
    }
}
