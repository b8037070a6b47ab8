/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the parameters of an EncryptionMethod.
 */
package javax.xml.crypto.enc.spec;

import java.security.spec.AlgorithmParameterSpec;

public interface EncryptionMethodParameterSpec extends AlgorithmParameterSpec {
}
