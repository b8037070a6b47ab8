/*
 * Models an XML Encryption EncryptionProperty element, built either by parsing a DOM node or from
 * caller-supplied content, Target, Id and attributes. When parsing, the overridden hooks fill the
 * fields: unmarshalAttributes takes Id, Target and attributes from the XML namespace, and
 * unmarshalStructures turns each child element into a structure that putChildStructure appends to
 * content_. When marshalling, marshalAttributes writes Target and the stored attributes,
 * marshalIDAttribute supplies Id, and getChildStructures hands content_ to the base class as the
 * child list.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is an implementation of the <code>EncryptionProperty</code>
 * interface.
 * 
 * The optional <code>Target</code> attribute identifies the encrypted type the
 * property applies to. Further attributes must be from the
 * "http://www.w3.org/XML/1998/namespace" namespace.
 */
public class EncryptionPropertyImpl extends XencDOMStructure implements
    EncryptionProperty {

  /**
   * Child structures in document order; the parsing constructor rejects an element that yields
   * none.
   */
  protected List content_;
  protected String id_;
  protected String target_;

  /**
   * Attr nodes from the XML namespace, keyed by local name when parsed or by the caller's key when
   * built.
   */
  protected Map attributes_;

  public EncryptionPropertyImpl(final DOMCryptoContext context,
      final Node eltEncryptionProperty) throws MarshalException {
    super(eltEncryptionProperty);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Both collections must exist before unmarshal runs, because the hooks add to them.
    content_ = new ArrayList();

    attributes_ = new HashMap();

    unmarshal(context);

    // For example, an element with only text or comments as children leaves content_ empty and
    // fails here.
    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '"
          + eltEncryptionProperty + "' is not complete.");
    }
  }

  public EncryptionPropertyImpl(final List content, final String target,
      final String id, final Map attributes) {
    // The copy is checked against XMLStructure, so later changes to the caller's list do not reach
    // this object.
    this.content_ = Utils.copyList(content,
        XMLStructure.class, "content", false, false);
    this.id_ = id;
    this.target_ = target;

    // A fresh map keeps later changes to the caller's map from reaching this object.
    this.attributes_ = new HashMap();

    if (attributes != null) {
      Iterator iAttributes = attributes.entrySet().iterator();
      while (iAttributes.hasNext()) {
        Map.Entry eAttributes = (Map.Entry) iAttributes.next();
        // Each map value is cast to Attr, so a value of any other type throws ClassCastException
        // before the namespace check runs.
        Attr attribute = (Attr) eAttributes.getValue();
        if (!"http://www.w3.org/XML/1998/namespace".equals(attribute
            .getNamespaceURI())) {
          throw new IllegalArgumentException(
              "Attributes in Map 'attributes' must be from XML namespace.");
        }
        this.attributes_.put(eAttributes.getKey(), attribute);
      }
    }
  }

  public String getLocalName() {
    return "EncryptionProperty";
  }

  /**
   * Read-only view over the internal map, so callers cannot add attributes that skipped the
   * namespace check.
   */
  public Map getAttributes() {
    return Collections.unmodifiableMap(attributes_);
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  public String getTarget() {
    return target_;
  }

  public String getId() {
    return id_;
  }

  protected void marshalAttributes(final DOMCryptoContext context,
      final Element elt) throws MarshalException {
    super.marshalAttributes(context, elt);

    Document ownerDocument = DOMUtils.getOwnerDocument(elt);
    if (target_ != null) {
      // Target is created with an empty namespace URI and no prefix and carries target_ unchanged.
      Attr attrTarget = ownerDocument.createAttributeNS("", "Target");
      attrTarget.setValue(target_);
      elt.setAttributeNodeNS(attrTarget);
    }

    Iterator iAttributes = attributes_.values().iterator();
    while (iAttributes.hasNext()) {
      // The stored Attr nodes themselves are attached, not copies.
      elt.setAttributeNodeNS((Attr) iAttributes.next());
    }
  }

  /**
   * Returns a new Id attribute holding id_, or null when there is no Id; the attribute is not set
   * on elt here.
   */
  protected Attr marshalIDAttribute(final DOMCryptoContext context,
      final Element elt) {
    Attr idAttr = super.marshalIDAttribute(context, elt);

    if (id_ != null) {
      idAttr = elt.getOwnerDocument().createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    }
    return null;
  }

  protected void unmarshalAttributes(final NamedNodeMap attributes,
      final DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);

    // Id and Target are removed from the map, so the loop below only sees the remaining
    // attributes.
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    if (id_ != null) {
      attributes.removeNamedItemNS(null, "Id");
    }

    Attr attrTarget = (Attr) attributes.getNamedItemNS(null, "Target");
    if (attrTarget != null) {
      target_ = attrTarget.getValue();
      attributes.removeNamedItemNS(null, "Target");
    }

    // The length is read after the removals, so the index stays inside the shrunken map.
    int lenNamedNodeMap = attributes.getLength();
    for (int i = 0; i < lenNamedNodeMap; i++) {
      Attr attr = (Attr) attributes.item(i);
      if ("http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI())) {
        // Keyed by local name, so xml:lang is stored under "lang"; attributes in other namespaces
        // are dropped.
        attributes_.put(attr.getLocalName(), attr);
      }
    }
  }

  protected List getChildStructures() {
    List chils = super.getChildStructures();

    chils.addAll(content_);
    return chils;
  }

  protected void putChildStructure(final DOMStructure structure)
      throws MarshalException {
    super.putChildStructure(structure);

    // Every structure is kept, including wrapped unknown elements.
    content_.add(structure);
  }

  protected void unmarshalStructures(final NodeList siblings,
      final DOMCryptoContext context) throws MarshalException {
    // No siblings adds nothing, so the parsing constructor then fails on empty content.
    if (siblings == null) {
      return;
    }

    int lenSibNodes = siblings.getLength();
    for (int i = 0; i < lenSibNodes; i++) {
      Node item = siblings.item(i);
      // Text, comment and other non-element nodes are ignored.
      if (item.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      // When getInstance returns null for an element it does not recognise, the node is wrapped
      // instead, so its content survives a later marshal.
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
