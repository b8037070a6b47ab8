package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;

/**
 * Debug output helpers. The debug stream of a context is the <code>OutputStream</code>
 * associated with {@link DOMCryptoContext#DEBUG_OS}; messages without a context go to the
 * stream selected by the system property {@link DOMCryptoContext#SYSTEM_PROPERTY_DEBUG_OS}.
 */
public abstract class Debug {

  /**
   * Value of the system property {@link DOMCryptoContext#SYSTEM_PROPERTY_DEBUG_OS}
   * selecting <code>System.out</code>.
   */
  public static final String SYS_OUT = "System.out";

  /**
   * Value of the system property {@link DOMCryptoContext#SYSTEM_PROPERTY_DEBUG_OS}
   * selecting <code>System.err</code>.
   */
  public static final String SYS_ERR = "System.err";

  /**
   * Returns the debug stream of the context.
   *
   * @param context the crypto context
   * @return the debug stream, or <code>null</code> if none is set
   */
  public static OutputStream getOutputStreamFrom(XMLCryptoContext context) {
    Object os = context.getProperty(DOMCryptoContext.DEBUG_OS);
    return (os instanceof OutputStream) ? (OutputStream) os : null;
  }

  /**
   * Returns a writer on the debug stream of the context.
   *
   * @param context the crypto context
   * @return a writer, or <code>null</code> if no debug stream is set
   */
  public static OutputStreamWriter getOutputStreamWriterFrom(XMLCryptoContext context) {
    OutputStream os = getOutputStreamFrom(context);
    return (os != null) ? new OutputStreamWriter(os) : null;
  }

  /**
   * Writes the data to the debug stream and returns data equivalent to the given,
   * still unread one, replayed by a {@link CachedData}: octet streams are written as
   * they are, node sets in their canonical form (inclusive, with comments). A
   * {@link NodeSetData2OctetStreamDataExpatiator} is returned unchanged and unread,
   * since its nodes can be read only once.
   *
   * @param data the data to write
   * @param out the debug stream
   * @return the data to continue with
   * @throws IOException if reading the data or writing the stream fails
   */
  public static Data data(Data data, OutputStream out) throws IOException {
    if (data instanceof NodeSetData2OctetStreamDataExpatiator) {
      OutputStreamWriter writer = new OutputStreamWriter(out);
      writer.write("(node-set, canonicalized later)\n");
      writer.flush();
      return data;
    }
    CachedData cached = new CachedData(data);
    Data output = cached.getOutput();
    InputStream in;
    if (output instanceof OctetStreamData) {
      in = ((OctetStreamData) output).getOctetStream();
    } else if (output instanceof NodeSetData) {
      in = new CanonInputStream(new Canonicalizer(((NodeSetData) output).iterator(), true, false, false, null));
    } else {
      return data;
    }
    byte[] buf = new byte[1024];
    int count;
    while ((count = in.read(buf)) != -1) {
      out.write(buf, 0, count);
    }
    out.write('\n');
    out.flush();
    // all has been read, so the cache holds the whole data
    return cached.getCachedData();
  }

  /**
   * Returns a stream that writes every byte read from <code>in</code> to
   * <code>out</code>.
   *
   * @param in the stream to read
   * @param out the debug stream
   * @return the echoing stream
   */
  public static InputStream inputStream(InputStream in, OutputStream out) {
    return new CachedInputStream(in, out);
  }

  /**
   * Logs a message where no context is at hand. It is written to <code>System.out</code>
   * or <code>System.err</code> if the system property
   * {@link DOMCryptoContext#SYSTEM_PROPERTY_DEBUG_OS} is {@link #SYS_OUT} or
   * {@link #SYS_ERR}, and dropped otherwise.
   *
   * @param message the message
   */
  public static void topLevelLog(String message) {
    String sysProp = XSecProvider.getSysProperty(DOMCryptoContext.SYSTEM_PROPERTY_DEBUG_OS);
    PrintStream out = null;
    if (SYS_OUT.equals(sysProp)) {
      out = System.out;
    } else if (SYS_ERR.equals(sysProp)) {
      out = System.err;
    }
    if (out != null) {
      out.println(message);
    }
  }
}
