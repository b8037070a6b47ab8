package iaik.xml.crypto.utils;

import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.CachedIterator;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

/**
 * Records data while it is processed, so that it can be handed out again afterwards.
 * The data returned by {@link #getOutput()} is consumed by the normal processing;
 * {@link #getCachedData()} replays what has been read from it so far.
 */
public class CachedData {

  /**
   * The wrapped data.
   */
  protected Data data_;

  /**
   * The output data recording what is read.
   */
  protected Data output_;

  /**
   * The recording stream, if the data is an octet stream.
   */
  protected CachedInputStream cachedStream_;

  /**
   * The recording iterators handed out, by the node set's iterator they wrap.
   */
  protected Map cachedIterators_ = new IdentityHashMap();

  /**
   * Creates a cache for the given data.
   *
   * @param data the data to cache
   */
  public CachedData(Data data) {
    if (data == null)
      throw new NullPointerException("Argument 'data' can not be null.");
    data_ = data;
  }

  /**
   * Returns the data to be processed instead of the wrapped one. What is read
   * from it is recorded. Octet streams are handed out once; further calls return
   * the same object.
   *
   * @return the recording data
   */
  public synchronized Data getOutput() {
    if (output_ == null) {
      if (data_ instanceof OctetStreamData) {
        OctetStreamData osd = (OctetStreamData) data_;
        cachedStream_ = new CachedInputStream(osd.getOctetStream());
        output_ = new OctetStreamData(cachedStream_, osd.getURI(), osd.getMimeType());
      } else if (data_ instanceof NodeSetData) {
        output_ = new NodeSetData() {
          public Iterator iterator() {
            return cachedIterator(((NodeSetData) data_).iterator());
          }
        };
      } else {
        output_ = data_;
      }
    }
    return output_;
  }

  /**
   * Wraps an iterator of the node set in a recording one. A node set that hands out
   * the same iterator again (as DOMNodeSetData does) gets the same recording iterator.
   */
  protected synchronized Iterator cachedIterator(Iterator it) {
    CachedIterator cit = (CachedIterator) cachedIterators_.get(it);
    if (cit == null) {
      cit = new CachedIterator(it);
      cachedIterators_.put(it, cit);
    }
    return cit;
  }

  /**
   * Returns the data read so far from the output, as new unread data. For a node
   * set iterated more than once, the longest iteration counts.
   *
   * @return the cached data
   */
  public synchronized Data getCachedData() {
    if (data_ instanceof OctetStreamData) {
      OctetStreamData osd = (OctetStreamData) data_;
      byte[] bytes = (cachedStream_ != null) ? cachedStream_.getCachedBytes() : new byte[0];
      return new OctetStreamData(new ByteArrayInputStream(bytes), osd.getURI(), osd.getMimeType());
    } else if (data_ instanceof NodeSetData) {
      List longest = Collections.EMPTY_LIST;
      for (Iterator it = cachedIterators_.values().iterator(); it.hasNext();) {
        List nodes = ((CachedIterator) it.next()).getCachedObjects();
        if (nodes.size() > longest.size()) longest = nodes;
      }
      final List nodes = new ArrayList(longest);
      return new NodeSetData() {
        public Iterator iterator() {
          return Collections.unmodifiableList(nodes).iterator();
        }
      };
    }
    return data_;
  }
}
