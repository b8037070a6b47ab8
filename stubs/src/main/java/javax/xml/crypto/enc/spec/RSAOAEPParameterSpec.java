/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the RSA-OAEP EncryptionMethod parameters, a DigestMethod and optional OAEPparams.
 */
package javax.xml.crypto.enc.spec;

import javax.xml.crypto.dsig.DigestMethod;

public final class RSAOAEPParameterSpec implements EncryptionMethodParameterSpec {

  private final DigestMethod digestMethod_;
  private final byte[] oaepParams_;

  public RSAOAEPParameterSpec(DigestMethod digestMethod) {
    this(digestMethod, null);
  }

  public RSAOAEPParameterSpec(DigestMethod digestMethod, byte[] oaepParams) {
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    digestMethod_ = digestMethod;
    oaepParams_ = oaepParams != null ? (byte[]) oaepParams.clone() : null;
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  /** A copy of the OAEPparams octets, or null if none. */
  public byte[] getOAEPParams() {
    return oaepParams_ != null ? (byte[]) oaepParams_.clone() : null;
  }
}
