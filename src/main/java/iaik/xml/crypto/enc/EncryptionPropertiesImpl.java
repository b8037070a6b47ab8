package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of interface <code>EncryptionProperties</code>.
 * <p>
 * The <code>EncryptionProperties</code> element holds information items concerning the
 * generation of {@link javax.xml.crypto.enc.EncryptedType}. This information may include
 * date/time stamp or the serial number of cryptographic hardware used during encryption.
 * </p>
 * <p>
 * This is an optional sub-element of {@link javax.xml.crypto.enc.EncryptedType}.
 * </p>
 * <p>
 * <b>XML Schema Definition</b>:
 * </p>
 * 
 * <pre>
 * &lt;element name=&quot;EncryptionProperties&quot; type=&quot;xenc:EncryptionPropertiesType&quot; /&gt;
 *   &lt;complexType name=&quot;EncryptionPropertiesType&quot; mixed=&quot;true&quot; &gt;
 *     &lt;sequence maxOccurs=&quot;unbounded&quot; &gt;
 *       &lt;element ref=&quot;xenc:EncryptionProperty&quot; /&gt;
 *     &lt;/sequence &gt;
 *     &lt;attribute name=&quot;Id&quot; type=&quot;ID&quot; use=&quot;optional&quot; /&gt;
 *     &lt;anyAttribute namespace=&quot;http://www.w3.org/XML/1998/namespace&quot; /&gt;
 *   &lt;/complexType &gt;
 * </pre>
 * 
 */
public class EncryptionPropertiesImpl extends XencDOMStructure implements
        EncryptionProperties {

    /**
     * A <code>List</code> of with <code>EncryptionProperties</code> belonging
     * properties (instances of type <code>EncryptionProperty</code>).
     */
    protected List encryptionProperties_;

    /**
     * The optional Id of the the <code>EncryptionPropertiesImpl</code> which is of type
     * <code>XML ID</code>. <br>
     * The Id is unique within the scope of the containing XML document.
     */
    protected String id_;

    /**
     * Creates an <code>EncryptionPropertiesImpl</code> instance from the specified DOM
     * element.
     * 
     * @param context the unmarshalling context
     * @param node    the <code>EncryptionProperties</code> DOM element
     * @throws NullPointerException if parameter <code>context</code> is <code>null</code>
     * @throws MarshalException     if an error occurs during unmarshalling the DOM element
     */
    public EncryptionPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);

        // The check runs after super(node), because the super call must come first.
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }

        // putChildStructure appends to this list, so it must exist before unmarshalling starts.
        encryptionProperties_ = new ArrayList();

        unmarshal(context);

        // The schema requires at least one EncryptionProperty, so an element without any is
        // rejected. The message embeds the node's string form, not its local name.
        if (encryptionProperties_.isEmpty()) {
            throw new MarshalException("The content of element '" + node
                    + "' is not complete.");
        }
    }

    /**
     * Creates an <code>EncryptionPropertiesImpl</code> from the specified parameters.
     * 
     * @param properties the optional, additional information items concerning the
     *                   generation of the parent <code>EncryptedTypeImpl</code> (e.g.,
     *                   date/time stamp or the serial number of cryptographic hardware
     *                   used during encryption)
     * @param id         the unique, optional Id for this <code>EncryptionPropertiesImpl</code>
     *                   which is of type <code>XML ID</code>
     */
    public EncryptionPropertiesImpl(List properties, String id) {
        // Copies the list, checking each entry against EncryptionProperty. "properties" names the
        // argument in any error.
        encryptionProperties_ = Utils.copyList(properties, EncryptionProperty.class, "properties", false, false);

        id_ = id;
    }

    public String getLocalName() {
        return "EncryptionProperties";
    }

    public String getId() {
        return id_;
    }

    public List getProperties() {
        // This is a read-only view; later additions to the internal list are visible through it.
        return Collections.unmodifiableList(encryptionProperties_);
    }

    protected List getChildStructures() {
        // A fresh list lets callers add to the result without touching the properties. Only the
        // properties are listed.
        List childStructures = new ArrayList();
        childStructures.addAll(encryptionProperties_);

        return childStructures;
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
        super.putChildStructure(child);

        // Only EncryptionPropertyImpl children are collected; the super class still sees every
        // child first.
        if (child instanceof EncryptionPropertyImpl) {
            encryptionProperties_.add((EncryptionPropertyImpl) child);
        }
    }

    /**
     * Marshals the Id attribute in this <code>EncryptionPropertiesImpl</code>.
     * 
     * @param context the marshalling context
     * @param parent  the element where the Id is marshalled to
     * @return the new created Id attribute
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
        // An Attr is returned only when id_ is set. It is not attached to parent here.
        Attr attr = super.marshalIDAttribute(context, parent);

        if (id_ != null) {
            attr = parent.getOwnerDocument().createAttributeNS("", "Id");
            attr.setValue(id_);
            return attr;
        } else {
            return null;
        }
    }

    /**
     * Reads in optional information items (attributes etc.) which are contained in the
     * specified <code>NamedNodeMap</code>.
     * 
     * @param nodeMap the <code>NamedNodeMap</code>
     * @param context the unmarshalling context
     * @throws MarshalException if an exception during unmarshalling occurs
     */
    protected void unmarshalAttributes(NamedNodeMap nodeMap, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(nodeMap, context);
        // Only Id is read here; any other attributes are left to the super class.
        id_ = unmarshalIDAttribute(nodeMap, context, "Id");
    }

}
