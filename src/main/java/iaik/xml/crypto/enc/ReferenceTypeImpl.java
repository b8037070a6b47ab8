/*
 * Base class for URI references that carry optional child content, such as KeyReferenceImpl. The
 * node constructor only prepares an empty content list, and subclasses call unmarshal themselves.
 * During parsing, unmarshalStructures sends each child element through putChildStructure into
 * content_, and getChildStructures adds content_ after the base class children for marshalling.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DOMURIReferenceImpl;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is an implementation of the <code>ReferenceType</code> interface.
 */
public abstract class ReferenceTypeImpl extends DOMURIReferenceImpl implements
    ReferenceType {

  protected List content_;

  protected ReferenceTypeImpl(final Node node) {
    super(node);

    // Parsing happens later, when the subclass calls unmarshal, as KeyReferenceImpl does.
    content_ = new ArrayList();
  }

  protected ReferenceTypeImpl(final String uri, final String type,
      final List content) {
    super(uri, type);

    // The null check runs after super(uri, type), so the base constructor has already seen the
    // null.
    if (uri == null) {
      throw new NullPointerException("The argument 'uri' must not be null.");
    }

    this.content_ = Utils.copyList(content,
        XMLStructure.class, "content", true, true);
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  protected List getChildStructures() {
    List chils = super.getChildStructures();

    chils.addAll(content_);

    return chils;
  }

  protected void putChildStructure(final DOMStructure structure)
      throws MarshalException {
    super.putChildStructure(structure);

    content_.add(structure);
  }

  protected void unmarshalStructures(final NodeList siblings,
      final DOMCryptoContext context) throws MarshalException {
    // This level accepts empty content; subclasses decide what counts as incomplete.
    if (siblings == null) {
      return;
    }

    int lenSibNodes = siblings.getLength();
    for (int i = 0; i < lenSibNodes; i++) {
      Node item = siblings.item(i);
      if (item.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      // Unrecognised elements are wrapped rather than dropped, so parsing continues past them.
      DOMStructure newStruct = getInstance(item, context);
      if (newStruct != null) {
        putChildStructure(newStruct);
      } else {
        // Keep parsing anyway
        putChildStructure(DOMStructure.wrapNode(item));
      }
    }
  }

}
