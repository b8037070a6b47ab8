// Stand-in part of the "IAIK" provider (not available): a MessageDigest that hands the work on to
// a BouncyCastle digest (RIPEMD-160, which the JDK lacks).
package iaik.security.provider;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;

public class DelegatingMessageDigest extends MessageDigestSpi implements Cloneable {

  private MessageDigest md_;

  protected DelegatingMessageDigest(String algorithm, String provider) throws GeneralSecurityException {
    md_ = MessageDigest.getInstance(algorithm, IAIK.target(provider));
  }

  protected int engineGetDigestLength() {
    return md_.getDigestLength();
  }

  protected void engineUpdate(byte input) {
    md_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    md_.update(input, offset, len);
  }

  protected void engineUpdate(ByteBuffer input) {
    md_.update(input);
  }

  protected byte[] engineDigest() {
    return md_.digest();
  }

  protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
    return md_.digest(buf, offset, len);
  }

  protected void engineReset() {
    md_.reset();
  }

  public Object clone() throws CloneNotSupportedException {
    DelegatingMessageDigest copy = (DelegatingMessageDigest) super.clone();
    copy.md_ = (MessageDigest) md_.clone();
    return copy;
  }

  public static final class RipeMd160 extends DelegatingMessageDigest {
    public RipeMd160() throws GeneralSecurityException { super("RIPEMD160", "BC"); }
  }
}
