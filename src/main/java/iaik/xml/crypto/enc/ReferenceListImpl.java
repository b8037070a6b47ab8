/*
 * Represents the XML Encryption ReferenceList element, a list of DataReference and KeyReference
 * entries. The parsing constructor lets unmarshal route child structures through
 * putChildStructure, keeps only those that implement ReferenceType, and rejects a list that ends
 * up empty. The building constructor copies the caller's list, allowing only the two reference
 * classes, and getChildStructures returns the entries for marshalling.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;

/**
 * This class represents the <code>ReferenceList</code> element.
 */
public class ReferenceListImpl extends XencDOMStructure {

  protected List references_;

  public ReferenceListImpl(final DOMCryptoContext context,
      final Node eltReferenceList) throws MarshalException {
    super(eltReferenceList);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Must exist before unmarshal, which adds to it through putChildStructure.
    references_ = new ArrayList();
    unmarshal(context);
    // A list whose children are all non-reference structures also ends up here.
    if (references_.isEmpty()) {
      throw new MarshalException("The content of element '" + eltReferenceList
          + "' is not complete.");
    }
  }

  public ReferenceListImpl(final List references) {
    // Elements must be DataReferenceImpl or KeyReferenceImpl.
    this.references_ = Utils.copyList(references, new Class[] {
        DataReferenceImpl.class,
        KeyReferenceImpl.class }, "references", false, false);
  }

  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  public String getLocalName() {
    return "ReferenceList";
  }

  protected List getChildStructures() {
    List chils = super.getChildStructures();

    chils.addAll(references_);

    return chils;
  }

  protected void putChildStructure(final DOMStructure structure)
      throws MarshalException {
    super.putChildStructure(structure);

    // Children that do not implement ReferenceType go to the base class but are not kept in
    // references_.
    if (structure instanceof ReferenceType) {
      references_.add(structure);
    }
  }

}
