/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:EncryptionProperty.
 */
package javax.xml.crypto.enc;

import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;

public interface EncryptionProperty extends XMLStructure {

  Map getAttributes();

  List getContent();

  String getTarget();

  String getId();
}
