// Stand-in part of the "IAIK" provider (not available): a Mac that hands the work on to a JDK or
// BouncyCastle Mac, and accepts the HMACParameterSpec that HMACProxyMac hands on (HMACProxyMac
// truncates the output itself, so the spec is taken and not passed to the delegate).
package iaik.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

public class DelegatingMac extends MacSpi {

  private final Mac mac_;

  protected DelegatingMac(String algorithm, String provider) throws GeneralSecurityException {
    mac_ = Mac.getInstance(algorithm, IAIK.target(provider));
  }

  protected int engineGetMacLength() {
    return mac_.getMacLength();
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params instanceof HMACParameterSpec) {
      params = null;
    }
    mac_.init(key, params);
  }

  protected void engineUpdate(byte input) {
    mac_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    mac_.update(input, offset, len);
  }

  protected byte[] engineDoFinal() {
    return mac_.doFinal();
  }

  protected void engineReset() {
    mac_.reset();
  }

  public static final class HmacSHA1 extends DelegatingMac {
    public HmacSHA1() throws GeneralSecurityException { super("HmacSHA1", "SunJCE"); }
  }

  public static final class HmacSHA224 extends DelegatingMac {
    public HmacSHA224() throws GeneralSecurityException { super("HmacSHA224", "SunJCE"); }
  }

  public static final class HmacSHA256 extends DelegatingMac {
    public HmacSHA256() throws GeneralSecurityException { super("HmacSHA256", "SunJCE"); }
  }

  public static final class HmacSHA384 extends DelegatingMac {
    public HmacSHA384() throws GeneralSecurityException { super("HmacSHA384", "SunJCE"); }
  }

  public static final class HmacSHA512 extends DelegatingMac {
    public HmacSHA512() throws GeneralSecurityException { super("HmacSHA512", "SunJCE"); }
  }

  public static final class HmacMD5 extends DelegatingMac {
    public HmacMD5() throws GeneralSecurityException { super("HmacMD5", "SunJCE"); }
  }

  public static final class HmacRipeMd160 extends DelegatingMac {
    public HmacRipeMd160() throws GeneralSecurityException { super("HMACRIPEMD160", "BC"); }
  }
}
