/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * arbitrary octets to be encrypted into an EncryptedData (no Type).
 */
package javax.xml.crypto.enc;

import java.io.InputStream;

public class ToBeEncryptedOctetStream extends ToBeEncrypted {

  private final InputStream in_;

  public ToBeEncryptedOctetStream(InputStream in) {
    this(in, null, null);
  }

  public ToBeEncryptedOctetStream(InputStream in, String mimeType, String encoding) {
    super(null, mimeType, encoding);
    if (in == null) {
      throw new NullPointerException("Argument 'in' must not be null.");
    }
    in_ = in;
  }

  public InputStream getInputStream() {
    return in_;
  }
}
