/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:EncryptionProperties.
 */
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface EncryptionProperties extends XMLStructure {

  String getId();

  List getProperties();
}
