package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.Assert.assertEquals;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XSecProvider;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;

/** The older ECC library's path, taken when the newer library's provider class can't be loaded. */
public class ECDSAKeyValueFallbackTest extends TestSupport {

  /** Run in a JVM of its own: the hook must be set before the provider is registered. */
  public static class OlderLibrary {
    public static void main(String[] args) throws Exception {
      XSecProvider.setClassForNameHook(name -> {
        if (name.startsWith("iaik.security.ec.")) {
          throw new ClassNotFoundException(name);
        }
        return Class.forName(name);
      });
      for (AlgorithmParameterSpec curve : new AlgorithmParameterSpec[] {
          new ECGenParameterSpec("secp256r1"), ECDSAKeyValueTest.explicitParams("sect163k1")}) {
        KeyPair kp = ecKeyPair(curve);
        // the older library's public key equals only a key of its own, as ECDSAKeyValueImpl reads
        PublicKey read = ECDSAKeyValueTest.validatedKey(ECDSAKeyValueTest.signed(kp));
        if (EccProviderAdapter.USE_ECCELERATE || !kp.getPublic().equals(read)) {
          throw new AssertionError("older ECC library not used or key not read back");
        }
      }
    }
  }

  @Test
  public void olderLibraryWritesAndReadsKeyValue() throws Exception {
    Process p = runMain(OlderLibrary.class);
    assertEquals(text(p.getInputStream()), 0, p.waitFor());
  }
}
