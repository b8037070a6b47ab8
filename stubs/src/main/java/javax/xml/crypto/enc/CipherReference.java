/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:CipherReference.
 */
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.URIReference;

public interface CipherReference extends CipherData, URIReference {

  List getTransforms();
}
