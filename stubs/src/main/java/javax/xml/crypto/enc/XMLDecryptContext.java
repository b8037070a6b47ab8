/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the context of a decryption.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

public interface XMLDecryptContext extends XMLCryptoContext {
}
