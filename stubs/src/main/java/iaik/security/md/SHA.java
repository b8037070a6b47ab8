// Stand-in for the maker's SHA-1 digest class (not available): a MessageDigest "SHA-1", created
// with new SHA() by DESedeKWProxyCipher, handing the work on to the JDK's SHA-1.
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

public class SHA extends MessageDigest {

  private final MessageDigest sha1_;

  public SHA() {
    super("SHA-1");
    try {
      sha1_ = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e.getMessage());
    }
  }

  protected int engineGetDigestLength() {
    return sha1_.getDigestLength();
  }

  protected void engineUpdate(byte input) {
    sha1_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    sha1_.update(input, offset, len);
  }

  protected byte[] engineDigest() {
    return sha1_.digest();
  }

  protected void engineReset() {
    sha1_.reset();
  }
}
