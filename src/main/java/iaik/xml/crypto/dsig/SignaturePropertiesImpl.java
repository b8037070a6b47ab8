/*
 * Models an XML Signature SignatureProperties element: a list of SignatureProperty children plus
 * an optional Id. It is built either by unmarshalling a DOM node through a DOMCryptoContext or
 * from a caller's list, which Utils.copyList copies and checks against SignaturePropertyImpl.
 * During unmarshalling, putChildStructure collects the children into the list and
 * unmarshalAttributes reads the Id. getChildStructures and marshalIDAttribute supply that state
 * for marshalling, and getProperties exposes the list read-only.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implements the SignatureProperties interface of the XMLSignature API. 
 */
public class SignaturePropertiesImpl
    extends XmldsigDOMStructure
    implements SignatureProperties
{

    /**
     * A list of all signature properites within this object.
     */
    protected List signatureProperties_;

    /**
     * The Id attribute of this Signature Properties instance.
     * May be <code>null</code>.
     */
    protected String id_;

    public
    SignaturePropertiesImpl(final DOMCryptoContext context, final Node node)
        throws MarshalException
    {

        super(node);

        // The super constructor has already run with the node before this check, so a null context
        // fails only after that.
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }

        // The list must exist before unmarshal, because putChildStructure adds to it while
        // unmarshalling runs.
        this.signatureProperties_ = new ArrayList();
        // Unmarshal this instance data from the provided XMLCryptoCtx.
        unmarshal(context);

        // Check the unmarshalled instance for completeness
        if (this.signatureProperties_.isEmpty()) {
            // An element with no SignatureProperty child leaves the list empty and is rejected
            // here.
            throw new MarshalException
               ("The content of element '"+node+"' is not complete.");
        }
    }

    public
    SignaturePropertiesImpl(final List signatureProperties, final String id)
    {
        // Unlike the DOM constructor, this one does not check the list for emptiness.
        this.signatureProperties_ =
            Utils.copyList(
                signatureProperties,
                SignaturePropertyImpl.class,
                "signatureProperties", false, false);
        this.id_ = id;        
    }


    /*
     * ids and uris
     */

    public String getLocalName() { return "SignatureProperties"; }

    public String getId() { return this.id_; }


    /*
     * content
     */

    public List getProperties() {
        // A read-only view: callers cannot modify it, but later additions to the internal list
        // still show through it.
        return Collections.unmodifiableList(this.signatureProperties_);
    }


    /*
     * util
     */

    protected List
    getChildStructures() {
        // A fresh list is built on each call, so changes the caller makes to it do not reach
        // signatureProperties_.
        List childStructures = new ArrayList();
        if (! this.signatureProperties_.isEmpty()) {
            childStructures.addAll(this.signatureProperties_);
        }
        return childStructures;
    }

    protected void
    putChildStructure(final DOMStructure childStructure)
        throws MarshalException
    {

        super.putChildStructure(childStructure);
        // Only SignatureProperty children join the list; any other child goes only to the super
        // call.
        if (childStructure instanceof SignatureProperty) {
            this.signatureProperties_.add(childStructure);
        } else {
            // do nothing
        }
    }

    protected
    Attr marshalIDAttribute(
            final DOMCryptoContext context, final Element parent
        )
    {

        Attr idAttribute = super.marshalIDAttribute(context, parent);

        // The Id attribute is created here and returned without being attached to parent; with no
        // id, null is returned.
        if (this.id_ != null) {
            idAttribute = parent.getOwnerDocument().createAttributeNS("", "Id");
            idAttribute.setValue(this.id_);
            return idAttribute;
        }

        return null;
    }

    protected void
    unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
        throws MarshalException
    {
        super.unmarshalAttributes(attributes, context);
        this.id_ = unmarshalIDAttribute(attributes, context, "Id");
    }
}
// EOF SignatureProperties
