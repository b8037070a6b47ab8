/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the content of an xenc:CipherData, a CipherValue or a CipherReference.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

public interface CipherData extends XMLStructure {
}
