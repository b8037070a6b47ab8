/*
 * Wraps a stream of XML content in a synthetic Dummy root element so it can be parsed as one
 * document. The start tag also carries the namespace declarations in scope at a context element,
 * so prefixes declared only outside the fragment still resolve. The constructor chains that start
 * tag, the caller's stream and the end tag into one SequenceInputStream, and every other method
 * delegates to it.
 */
package iaik.xml.filter.impl.enc;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps an InputStream to supply a root element and namespace declarations.
 * 
 */
public class WrapInputStream extends InputStream {
  private InputStream in_;

  public WrapInputStream(InputStream in, Node nsCtxNode) {
    StringBuffer prep = new StringBuffer();

    prep.append("<Dummy");
    if (nsCtxNode != null && nsCtxNode.getNodeType() == Node.ELEMENT_NODE) {
      Map nsCtx = DOMUtils.getInScopeNSDecls((Element) nsCtxNode);
      for (Iterator nsdcls = nsCtx.entrySet().iterator(); nsdcls.hasNext();) {
        Map.Entry nsdcl = (Map.Entry) nsdcls.next();

        String nsPfx = (String) nsdcl.getKey();
        String nsURI = (String) nsdcl.getValue();

        // An empty prefix marks the default namespace, so prefix "ds" with URI u gives
        // xmlns:ds="u", while prefix "" gives  xmlns="u".
        prep.append("".equals(nsPfx) ? " xmlns=\"" : " xmlns:" + nsPfx + "=\"");
        prep.append(nsURI);
        prep.append("\"");
      }
    }
    prep.append('>');

    Vector sis = new Vector(3);
    try {
      sis.add(new ByteArrayInputStream(prep.toString().getBytes("UTF8")));
      sis.add(in);
      sis.add(new ByteArrayInputStream("</Dummy>".getBytes("UTF8")));
    } catch (UnsupportedEncodingException e) {
      // Should not happen since UTF8 is obligatory
      throw new RuntimeException(e.getMessage());
    }
    // SequenceInputStream reads the three parts in order and closes each one once it is exhausted.
    // It has no mark support, so markSupported returns false, mark does nothing and reset throws
    // IOException; close also closes the caller's stream if it is not yet consumed.
    in_ = new SequenceInputStream(sis.elements());
  }

  public int read() throws IOException {
    return in_.read();
  }

  public int available() throws IOException {
    return in_.available();
  }

  public void close() throws IOException {
    in_.close();
  }

  public synchronized void mark(int readlimit) {
    in_.mark(readlimit);
  }

  public boolean markSupported() {
    return in_.markSupported();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in_.read(b, off, len);
  }

  public int read(byte[] b) throws IOException {
    return in_.read(b);
  }

  public synchronized void reset() throws IOException {
    in_.reset();
  }

  public long skip(long n) throws IOException {
    return in_.skip(n);
  }
}
