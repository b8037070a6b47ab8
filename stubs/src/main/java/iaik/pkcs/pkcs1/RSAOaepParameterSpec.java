// Stand-in for the maker's PKCS#1 library (not available): RSA-OAEP parameters (hash, mask
// generation and label source) as AlgorithmIDs, built by RSAOAEPProxyCipher.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

public class RSAOaepParameterSpec implements AlgorithmParameterSpec {

  /** MGF1 with SHA-1. */
  public static final AlgorithmID DEFAULT_MASK_GEN_ALGORITHM;
  static {
    AlgorithmID mgf = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf.setParameter(AlgorithmID.sha1);
    DEFAULT_MASK_GEN_ALGORITHM = mgf;
  }

  private final AlgorithmID hashAlgorithm_;
  private final AlgorithmID maskGenAlgorithm_;
  private final AlgorithmID pSourceAlgorithm_;

  public RSAOaepParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm,
      AlgorithmID pSourceAlgorithm) {
    hashAlgorithm_ = hashAlgorithm;
    maskGenAlgorithm_ = maskGenAlgorithm;
    pSourceAlgorithm_ = pSourceAlgorithm;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm_;
  }

  /** MGF1 whose parameter is the AlgorithmID of its digest. */
  public AlgorithmID getMaskGenAlgorithm() {
    return maskGenAlgorithm_;
  }

  /** pSpecified whose parameter is an OCTET_STRING with the label, or null for an empty label. */
  public AlgorithmID getPSourceAlgorithm() {
    return pSourceAlgorithm_;
  }
}
