/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * an xenc:DataReference.
 */
package javax.xml.crypto.enc;

public interface DataReference extends ReferenceType {
}
