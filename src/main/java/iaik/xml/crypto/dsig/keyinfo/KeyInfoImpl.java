/*
 * Models a KeyInfo element as an ordered list of XMLStructure content plus an optional Id. It is
 * built either from a caller's list, copied with Utils.copyList, or by unmarshalling a DOM node.
 * During unmarshalling, each element child becomes a structure from DOMStructure.getInstance, or a
 * wrapped node when unrecognised. putChildStructure appends each one to content_, keeping document
 * order. The element's local name and namespace are also captured, so re-marshalling reproduces
 * them.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeyInfoImpl extends DOMStructure implements KeyInfo {

  protected KeyInfoImpl() {
  }

  protected KeyInfoImpl(Node node) throws MarshalException {
    super(node);
  }

  /**
   * content_ has to exist before unmarshal runs, because putChildStructure adds to it. A KeyInfo
   * that has no element children is rejected.
   */
  public KeyInfoImpl(DOMCryptoContext context, Node node)
      throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    content_ = new ArrayList();

    unmarshal(context);

    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '" + node
          + "' is not complete.");
    }
  }

  public KeyInfoImpl(List content, String Id) {
    this.content_ = Utils.copyList(content, javax.xml.crypto.XMLStructure.class, "content", false, false);
    this.id_ = Id;
  }

  public String getLocalName() {
    return localname;
  }

  public void setLocalname(String localname) {
    this.localname = localname;
  }

  public String getNamespace() {
    return namsepace;
  }

  public void setNamsepace(String namsepace) {
    this.namsepace = namsepace;
  }

  /**
   * These defaults hold for objects built from a content list; unmarshalElement replaces them with
   * the parsed element's values.
   */
  protected String localname = "KeyInfo";
  protected String namsepace = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * The view is read-only, but later additions through putChildStructure still show through it.
   */
  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  public String getId() {
    return id_;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element parent)
      throws MarshalException {
    super.marshalAttributes(context, parent);
  }

  /**
   * An unqualified Id attribute is created only when id_ is set. Otherwise the method returns
   * null.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
    Attr idAttr = super.marshalIDAttribute(context, parent);
    if (id_ != null) {
      idAttr = parent.getOwnerDocument().createAttributeNS("", "Id");
      idAttr.setValue(id_);

      return idAttr;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attrs,
      DOMCryptoContext context) throws MarshalException {

    super.unmarshalAttributes(attrs, context);

    id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

  /**
   * Each child is registered with the superclass and also kept in content_, which is what
   * getContent exposes.
   */
  protected void putChildStructure(DOMStructure xmlStructure) throws MarshalException {
    super.putChildStructure(xmlStructure);
    this.content_.add(xmlStructure);
  }

  /**
   * Combines the superclass's child structures with content_.
   */
  protected List getChildStructures() {
    List l = super.getChildStructures();
    l.addAll(content_);
    return l;
  }

  protected void unmarshalStructures(NodeList children,
      DOMCryptoContext context) throws MarshalException {
    if (children == null) {
      return;
    }

    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      // Only element children become content; text and comment nodes are skipped.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      DOMStructure structure = iaik.xml.crypto.dom.DOMStructure
          .getInstance(node, context);
      if (structure != null) {
        putChildStructure(structure);
      } else {
        // wrap unknown nodes
        putChildStructure(wrapNode(node));
      }

    }

  }

  protected void unmarshalElement(DOMCryptoContext context, Element node)
      throws MarshalException {
    super.unmarshalElement(context, node);

    localname = node.getLocalName();
    namsepace = node.getNamespaceURI();
  }

  public void marshal(XMLStructure parent, XMLCryptoContext context)
      throws MarshalException {

    if (parent == null) {
      throw new NullPointerException("Argument 'parent' must not be null.");
    }

    // The parent must be a javax DOMStructure and the context a DOMCryptoContext, or the casts
    // throw ClassCastException. The element is appended with no sibling.
    Node parentNode = ((javax.xml.crypto.dom.DOMStructure) parent)
        .getNode();

    // The parent link is recorded only when the parent is one of this library's own DOM
    // structures.
    if (parent instanceof DOMStructure) {
      setParentStructure((DOMStructure) parent);
    }
    this.marshal((DOMCryptoContext) context, parentNode, null);
  }

  public DOMStructure getParentStructure() {
    return super.getParentStructure();
  }

  protected List content_;
  protected String id_;
}
