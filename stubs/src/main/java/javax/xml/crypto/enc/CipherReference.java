/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:CipherReference.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.URIReference;

public interface CipherReference extends CipherData, URIReference {
}
