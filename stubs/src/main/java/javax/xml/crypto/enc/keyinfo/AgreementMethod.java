/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:AgreementMethod, a KeyInfo child (not a KeyInfo). Its getParameterSpec() is
 * AlgorithmMethod's.
 */
package javax.xml.crypto.enc.keyinfo;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

public interface AgreementMethod extends AlgorithmMethod, XMLStructure {

  byte[] getKANonce();

  XMLStructure getOriginatorKeyInfo();

  XMLStructure getRecipientKeyInfo();
}
