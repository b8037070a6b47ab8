// Stand-in for the maker's SHA-1 based random generator (not available): a SecureRandom, created
// with new SHA1Random() by DESedeKWProxyCipher, handing the work on to the JDK's "SHA1PRNG".
package iaik.security.random;

import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class SHA1Random extends SecureRandom {

  public SHA1Random() {
    this(sha1prng());
  }

  private SHA1Random(SecureRandom prng) {
    super(new Spi(prng), prng.getProvider());
  }

  private static SecureRandom sha1prng() {
    try {
      return SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e.getMessage());
    }
  }

  private static final class Spi extends SecureRandomSpi {
    private final SecureRandom prng_;

    Spi(SecureRandom prng) {
      prng_ = prng;
    }

    protected void engineSetSeed(byte[] seed) {
      prng_.setSeed(seed);
    }

    protected void engineNextBytes(byte[] bytes) {
      prng_.nextBytes(bytes);
    }

    protected byte[] engineGenerateSeed(int numBytes) {
      return prng_.generateSeed(numBytes);
    }
  }
}
