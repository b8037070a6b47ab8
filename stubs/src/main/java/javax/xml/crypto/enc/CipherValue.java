/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:CipherValue.
 */
package javax.xml.crypto.enc;

public interface CipherValue extends CipherData {

  byte[] getValue();
}
