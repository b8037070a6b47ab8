/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the common type of what a caller hands over for encryption, with the Type, MimeType and
 * Encoding the resulting EncryptedType carries.
 */
package javax.xml.crypto.enc;

public abstract class ToBeEncrypted {

  private final String type_;
  private final String mimeType_;
  private final String encoding_;

  protected ToBeEncrypted(String type, String mimeType, String encoding) {
    type_ = type;
    mimeType_ = mimeType;
    encoding_ = encoding;
  }

  public String getType() {
    return type_;
  }

  public String getMimeType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }
}
