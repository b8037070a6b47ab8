// Stand-in part of the "IAIK" provider (not available): Cipher "RSA/ECB/OAEP" as RSAOAEPProxyCipher
// asks for it. It takes an iaik.pkcs.pkcs1.RSAOaepParameterSpec (hash, MGF1 with its digest, and
// pSpecified label), turns it into the JDK's OAEPParameterSpec and hands on to the JDK's RSA OAEP.
// Without parameters the JDK's default applies: SHA-1, MGF1 with SHA-1, empty label.
package iaik.security.provider;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAOaepParameterSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RSAOaepCipher extends DelegatingCipher {

  public RSAOaepCipher() throws GeneralSecurityException {
    super("RSA/ECB/OAEPPadding", "SunJCE");
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params instanceof RSAOaepParameterSpec) {
      RSAOaepParameterSpec spec = (RSAOaepParameterSpec) params;
      OCTET_STRING label = (OCTET_STRING) spec.getPSourceAlgorithm().getParameter();
      params = new OAEPParameterSpec(spec.getHashAlgorithm().getJcaName(), "MGF1",
          new MGF1ParameterSpec(((AlgorithmID) spec.getMaskGenAlgorithm().getParameter()).getJcaName()),
          new PSource.PSpecified(label == null ? new byte[0] : (byte[]) label.getValue()));
    }
    super.engineInit(opmode, key, params, random);
  }
}
