/*
 * Stand-in for the withdrawn JSR 106 (XML Encryption) API, written from its callers in this tree:
 * the common part of xenc:DataReference and xenc:KeyReference.
 */
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

public interface ReferenceType extends URIReference, XMLStructure {

  List getContent();
}
