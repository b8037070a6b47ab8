package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an XML <code>SignatureProperty</code> element
 * as described in the JSR-105 specification. It is used to contain additional
 * information items concerning the generation of an XML Signature instance.
 * 
 */
public class SignaturePropertyImpl
    extends XmldsigDOMStructure
    implements SignatureProperty
{

    /**
     * A list of XMLStructure elements.
     */
    protected List content_;

    /**
     * The Id of this Signature Property element. May be <code>null</code>.
     */
    protected String id_;

    /**
     * The Target URI of this Signature Property. Can not be <code>null</code>.
     */
    protected String target_;

    /**
     * Constructs an instance of <code>SignaturePropertyImpl</code>
     * using the given DOM structure.
     *
     * @param context XMLCryptoContext
     * @param node Node from which to construct this object
     * @exception MarshalException Definned node did not represent a valid SignatureProperty.
     */
    public
    SignaturePropertyImpl(final DOMCryptoContext context, final Node node)
        throws MarshalException
    {

        super(node);

        // super(node) must come first, so this check runs only after the superclass constructor.
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }

        // The list must exist before unmarshal, because putChildStructure adds to it.
        this.content_ = new ArrayList();
        // Unmarshal data from node to this instance.
        unmarshal(context);

        // Check the unmarshalled instance for completeness
        if (this.content_.isEmpty() || (this.target_ == null)) {
            // An element needs at least one child element and a Target attribute.
            throw new MarshalException
               ("The content of element '"+node+"' is not complete.");
        }
    }

    /**
     * Creates an instance of <code>SignaturePropertyImpl</code> with the
     * given parameters. All restrictions from the specification regarding the
     * parameters apply here.
     *
     * @param content A List of XMLStructure content.
     * @param id String representing the ID of this object
     * @param target A URI identifying the object this property is related to.
     * @exception NullPointerException <code>null</code> for <code>target</code>
     */
    public
    SignaturePropertyImpl(
            final List content, final String id, final String target
        )
    {

        // The content list is copied before the target check.
        this.content_ =
            Utils.copyList(
                content,
                XMLStructure.class,
                "content", false, false);
        this.id_ = id;

        // id_ and content_ are already set when this throws.
        if (target == null) {
            throw new NullPointerException("Argument 'target' must not be null.");
        }
        this.target_ = target;
    }


    /*
     * ids and uris
     */

    public String getLocalName() { return "SignatureProperty"; }

    /**
     * This is a read-only view backed by the internal list.
     */
    public List getContent() { return Collections.unmodifiableList(this.content_); }

    public String getTarget() { return this.target_; }

    public String getId() { return this.id_; }


    /*
     * marshalling
     */

    protected void
    marshalAttributes(final DOMCryptoContext context, final Element parent)
        throws MarshalException
    {

        super.marshalAttributes(context, parent);

        final Document doc = DOMUtils.getOwnerDocument(parent);

        // create the Target attribute
        if (this.target_ != null) {
            // Target is written without a namespace, matching how it is read in
            // unmarshalAttributes.
            final Attr encodingAttribute = doc.createAttributeNS("", "Target");
                encodingAttribute.setValue(this.target_);
            parent.setAttributeNodeNS(encodingAttribute);
        }
    }

    protected
    Attr marshalIDAttribute(
            final DOMCryptoContext context, final Element parent
        )
    {

        Attr idAttribute = super.marshalIDAttribute(context, parent);

        if (this.id_ != null) {
            idAttribute = parent.getOwnerDocument().createAttributeNS("", "Id");
            idAttribute.setValue(this.id_);
            return idAttribute;
        }

        return null;
    }


    /*
     * unmarshalling
     */

    protected void
    unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
        throws MarshalException
    {
        super.unmarshalAttributes(attributes, context);

        this.id_ = unmarshalIDAttribute(attributes, context, "Id");

        // Only an unqualified Target is read. Without it target_ stays null and the DOM
        // constructor rejects the element.
        Attr targetAttribute = (Attr)attributes.getNamedItemNS(null, "Target");
        if (targetAttribute != null) {
            this.target_ = targetAttribute.getValue(); 
        }
    }

    protected void
    putChildStructure(DOMStructure childStructure) throws MarshalException {
        // Every child is kept as content, including wrapped unknown elements.
        super.putChildStructure(childStructure);

        // add the content element
        this.content_.add(childStructure);
    }

    protected List
    getChildStructures() {
        // Content is appended after whatever the superclass supplies.
        List list = super.getChildStructures();
        list.addAll(this.content_);
        return list;
    }

    /**
     * Unmarshalls the element items of the given nodeset as child structures.
     */
    protected void
    unmarshalStructures(final NodeList nodes, final DOMCryptoContext context)
        throws MarshalException
    {

        // With no children nothing is added, and the constructor then rejects the element as
        // incomplete.
        if (nodes == null) { return; }

        final int count = nodes.getLength();

        for (int i = 0; i < count; i++) {
            final Node childNode = nodes.item(i);

            // only unmarshal DOM elements
            if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;

            // get the new DOMStructure instance
            DOMStructure childStructure = getInstance(childNode, context);

            // if none could be found,
            // wrap the unknown node
            if (childStructure != null) {
                putChildStructure(childStructure);
            } else {
                // Unrecognised elements are wrapped so they are still kept as content.
                putChildStructure(wrapNode(childNode));
            }
        }
    }
}
// EOF SignatureProperty
