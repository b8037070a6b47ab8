/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:EncryptionMethod. Its getParameterSpec() is AlgorithmMethod's.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

public interface EncryptionMethod extends AlgorithmMethod, XMLStructure {

  Integer getKeySize();
}
