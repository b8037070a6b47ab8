package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is used to hold one or more digests of data. It contains a list
 * of <code>ReferenceImpl</code> elements.
 */
public class ManifestImpl extends XmldsigDOMStructure implements Manifest {

  /**
   * The Id attribute of this Manifest.
   */
  protected String id_;

  /**
   * The List of References.
   */
  protected List references_;

  /**
   * Creates a new JCPCXMLSecurity ManifestImpl object. Creates a Manifest from
   * a <code>dsig:Manifest</code> element.
   * 
   * @param context
   *          DOMCryptoContext containing the context for this marshalling
   *          operation.
   * @param node
   *          a <code>dsig:Manifest</code> element DOM node.
   * @throws MarshalException
   *           if unmarshaling fails or the element contains no references.
   */
  public ManifestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // The list must exist before unmarshal, because putChildStructure adds the references to it.
    this.references_ = new ArrayList();

    unmarshal(context);

    // A Manifest needs at least one Reference; an element without any is rejected.
    if (this.references_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete");
    }
  }

  /**
   * Creates a ManifestImpl object based on a List of <code>ReferenceImpl</code>
   * objects and an Id attribute. The List of references is copied.
   * 
   * @param references
   *          a List of <code>ReferenceImpl</code> objects.
   * @param id
   *          the id attribute
   */
  public ManifestImpl(List references, String id) {
    // The references are copied, so later changes to the caller's list do not affect this
    // Manifest.
    this.references_ = Utils.copyList(references,
        ReferenceImpl.class,
        "references", false, false);
    this.id_ = id;
  }

  public String getLocalName() {
    return "Manifest";
  }

  // javadoc inherited from interface Manifest
  public String getId() {
    return id_;
  }

  // javadoc inherited from interface Manifest
  public List getReferences() {
    return Collections.unmodifiableList(this.references_);
    // XXX not really unmodifiable as long as children of this list are
    // modifiable and they themselves also have this structure
  }

  /**
   * References are generated in list order, and the first failure stops the rest.
   */
  public void generateReferences(DOMCryptoContext context) throws XMLSignatureException, MarshalException {

    for (Iterator it = references_.iterator(); it.hasNext();) {
      // Every entry is cast to ReferenceImpl, although unmarshaling adds any Reference child.
      ReferenceImpl reference = (ReferenceImpl) it.next();
      reference.generateReference(context);
    }
  }

  protected List getChildStructures() {
    List childStructures = super.getChildStructures();

    if ( !this.references_.isEmpty()) {
      childStructures.addAll(references_);
    }

    return childStructures;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);

    if (childStructure instanceof Reference) {
      references_.add(childStructure);
    } else {
      // skip unknown child structure.
      return;
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element elem) {
    Attr oldIdAttribute = super.marshalIDAttribute(context, elem);

    // The attribute is only created and returned here, not set on elem. Without an id, null is
    // returned instead of the superclass result.
    if (id_ != null) {
      oldIdAttribute = elem.getOwnerDocument().createAttributeNS("", "Id");
      oldIdAttribute.setValue(this.id_);
      return oldIdAttribute;
    } else {
      return null;
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);
    // The Id value is taken from the attribute named "Id".
    this.id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

}
