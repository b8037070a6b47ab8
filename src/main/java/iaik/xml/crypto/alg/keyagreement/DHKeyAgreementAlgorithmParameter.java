package iaik.xml.crypto.alg.keyagreement;

import iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * XML Encryption DH key agreement parameters: the DigestMethod of the key derivation. It is read
 * from the XML as for RSA-OAEP; it encodes to nothing, as AgreementMethodImpl marshals the
 * DigestMethod as its own child.
 */
public class DHKeyAgreementAlgorithmParameter extends RSAOAEPAlgorithmParameter {

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof DHKeyAgreementParameterSpec)) {
      throw new InvalidParameterSpecException(DHKeyAgreementParameterSpec.class.getName() + " expected.");
    }
    digestMethod_ = (DigestMethodImpl) ((DHKeyAgreementParameterSpec) paramSpec).getDigestMethod();
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    if (digestMethod_ == null || !paramSpec.isAssignableFrom(DHKeyAgreementParameterSpec.class)) {
      throw new InvalidParameterSpecException();
    }
    return new DHKeyAgreementParameterSpec(digestMethod_);
  }

  protected byte[] engineGetEncoded() {
    return new byte[0];
  }
}
