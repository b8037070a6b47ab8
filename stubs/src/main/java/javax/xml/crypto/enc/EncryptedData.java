/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:EncryptedData.
 */
package javax.xml.crypto.enc;

public interface EncryptedData extends EncryptedType {

  void decryptAndReplace(XMLDecryptContext context) throws XMLEncryptionException;
}
