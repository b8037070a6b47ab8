/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the context of an encryption.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

public interface XMLEncryptContext extends XMLCryptoContext {
}
