/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:EncryptedKey, also a KeyInfo child.
 */
package javax.xml.crypto.enc.keyinfo;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

public interface EncryptedKey extends EncryptedType {

  /** The ReferenceList's DataReference/KeyReference entries, empty if none. */
  List getReferenceList();

  String getCarriedKeyName();

  String getRecipient();

  /** Decrypts the carried key for use with the given algorithm. */
  Key decryptKey(XMLDecryptContext context, AlgorithmMethod algorithm)
      throws XMLEncryptionException;
}
