/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the common part of EncryptedData and EncryptedKey.
 */
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

public interface EncryptedType extends XMLStructure {

  CipherData getCipherData();

  InputStream getCipherText() throws IllegalStateException;

  String getEncoding();

  EncryptionMethod getEncryptionMethod();

  EncryptionProperties getEncryptionProperties();

  String getId();

  KeyInfo getKeyInfo();

  String getMimeType();

  ToBeEncrypted getToBeEncrypted();

  String getType();

  InputStream decrypt(XMLDecryptContext context) throws XMLEncryptionException;

  void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException;
}
