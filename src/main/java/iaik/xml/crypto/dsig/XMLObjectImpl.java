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
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLObjectImpl extends XmldsigDOMStructure implements XMLObject {

	protected List content_;

	protected String id_;

	protected String mimeType_;

	protected String encoding_;

	/**
	 * Creates a new <code>XMLObjectImpl</code> by unmarshalling the given node.
	 * 
	 * @param context
	 *            The <code>DOMCryptoContext</code> to use for unmarshalling.
	 * @param node
	 *            The node to unmarshal.
	 * @throws MarshalException
	 *             if the unmarshalling fails.
	 */
	public XMLObjectImpl(DOMCryptoContext context,Node node) throws MarshalException
	{
		super(node);
		// The null check can only come after super(node), so the superclass has already received
		// the node by the time this throws.
		if (context == null)
		{
			throw new NullPointerException("Argument 'context' must not be null.");
		}
		// content_ must exist before unmarshal(context) runs, because putChildStructure appends
		// every child structure to it.
		content_ = new ArrayList();
		unmarshal(context);
	}

	/**
	 * Creates a new <code>XMLObjectImpl</code> from the given content and
	 * attributes.
	 * 
	 * @param content
	 *            A list of <code>XMLStructure</code> objects.
	 * @param id
	 *            The Id of the object.
	 * @param mimeType
	 *            The MimeType of the object.
	 * @param encoding
	 *            The encoding of the object.
	 */
	public XMLObjectImpl(List content,String id,String mimeType,String encoding)
	{
		content_ = Utils.copyList(content,XMLStructure.class,"content",true,true);
		// Id, MimeType and Encoding may each be null; a null one produces no attribute when
		// marshalled.
		id_ = id;
		mimeType_ = mimeType;
		encoding_ = encoding;
	}

	/**
	 * getLocalName
	 * 
	 * @return Returns the local name of this <code>XMLObject</code>
	 */
	public String getLocalName()
	{
		return "Object";
	}

	/**
	 * getContent
	 * 
	 * @return Returns an unmodifiable <code>List</code> containing the
	 *         content of the <code>XMLObject</code>
	 */
	public List getContent()
	{
		// This is a read-only view, not a copy, so children added later through putChildStructure
		// also appear in views handed out earlier.
		return Collections.unmodifiableList(content_);
	}

	/**
	 * getId
	 * 
	 * @return Returns the Id of the <code>XMLObject</code>
	 */
	public String getId()
	{
		return id_;
	}

	/**
	 * getMimeType
	 * 
	 * @return Returns the MimeType of the <code>XMLObject</code>
	 */
	public String getMimeType()
	{
		return mimeType_;
	}

	/**
	 * getEncoding
	 * 
	 * @return Returns the encoding of the <code>XMLObject</code>
	 */
	public String getEncoding()
	{
		return encoding_;
	}

	/**
	 * Performs the marshalling of the attributes of this XMLObject.
	 * 
	 * @param context
	 *            The <code>DOMCryptoContext</code> containing information
	 *            about the marshalling operation.
	 * @param parent
	 *            The element that is parent to this <code>XMLStructure</code>
	 * @throws MarshalException
	 *             if the marshalling fails.
	 */
	protected void marshalAttributes(DOMCryptoContext context,Element parent) throws MarshalException
	{
		super.marshalAttributes(context,parent);
		Document doc = DOMUtils.getOwnerDocument(parent);
		// A null MimeType or Encoding leaves that attribute out of the element entirely.
		if (mimeType_ != null)
		{
			Attr mimeTypeAttribute = doc.createAttributeNS("","MimeType");
			mimeTypeAttribute.setValue(mimeType_);
			parent.setAttributeNodeNS(mimeTypeAttribute);
		}
		if (encoding_ != null)
		{
			Attr encodingAttribute = doc.createAttributeNS("","Encoding");
			encodingAttribute.setValue(encoding_);
			parent.setAttributeNodeNS(encodingAttribute);
		}
	}

	/**
	 * Performs the marshalling of the ID-attribute of this element. This
	 * method calls <code>super.marshalIDAttribute(context,parent)</code>
	 * first, then creates the <code>Id</code> attribute if an Id is set.
	 * 
	 * @param context
	 *            The <code>DOMCryptoContext</code> containing information
	 *            about the marshalling operation.
	 * @param parent
	 *            The element that is parent to this <code>XMLStructure</code>
	 * @return The Id-attribute or <code>null</code> if there isn't any.
	 */
	protected Attr marshalIDAttribute(DOMCryptoContext context,Element parent)
	{
		Attr attr = super.marshalIDAttribute(context,parent);
		// With an Id set, a new unprefixed Id attribute built from id_ replaces whatever the
		// superclass returned. Without an Id, the result is null whatever the superclass produced.
		if (id_ != null)
		{
			attr = parent.getOwnerDocument().createAttributeNS("","Id");
			attr.setValue(id_);
			return attr;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Performs the unmarshalling of the attributes of this XMLObject.
	 * 
	 * @param attributes
	 *            The <code>NamedNodeMap</code> containing the attributes of
	 *            this <code>XMLStructure</code>. Each attribute is
	 *            represented by an <code>Attr</code> object.
	 * @param context
	 *            The <code>DOMCryptoContext</code> to use for unmarshalling.
	 * @throws MarshalException
	 *             if the unmarshalling fails.
	 */
	protected void unmarshalAttributes(NamedNodeMap attributes,DOMCryptoContext context) throws MarshalException
	{
		super.unmarshalAttributes(attributes,context);
		id_ = unmarshalIDAttribute(attributes,context,"Id");
		// Attributes are looked up with a null namespace, so only unqualified MimeType and
		// Encoding attributes are read. If one is absent, the field keeps its earlier value, which
		// is null for a freshly unmarshalled object.
		Attr mimeTypeAttribute = (Attr)attributes.getNamedItemNS(null,"MimeType");
		if (mimeTypeAttribute != null)
		{
			mimeType_ = mimeTypeAttribute.getValue();
		}
		Attr encodingAttribute = (Attr)attributes.getNamedItemNS(null,"Encoding");
		if (encodingAttribute != null)
		{
			encoding_ = encodingAttribute.getValue();
		}
	}

	/**
	 * Handles the unmarshalling of the given list of child nodes. Each child
	 * element is unmarshalled into a specific <code>DOMStructure</code> if
	 * one is available; otherwise the node is wrapped as a generic
	 * <code>DOMStructure</code> that contains the node as is.
	 * 
	 * @param nodes
	 *            The <code>NodeList</code> of child nodes to unmarshal.
	 * @param context
	 *            The <code>DOMCryptoContext</code> to use for unmarshalling.
	 * @throws MarshalException
	 *             if the unmarshalling fails.
	 */
	protected void unmarshalStructures(NodeList nodes,DOMCryptoContext context) throws MarshalException
	{
		// A null list counts as no children and leaves content_ unchanged.
		if (nodes == null)
		{
			return;
		}
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node childNode = nodes.item(i);
			// Only element children become content. Text, comments and processing instructions
			// between them are skipped.
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				DOMStructure childStructure = DOMStructure.getInstance(childNode,context);
				if (childStructure != null)
				{
					putChildStructure(childStructure);
				}
				else
				{
					// An element with no dedicated structure class is wrapped as it is, so no
					// child element is dropped and document order is kept.
					DOMStructure domChildStructure = DOMStructure.wrapNode(childNode);
					putChildStructure(domChildStructure);
				}
			}
		}
	}

	/**
	 * Adds a structure as a child of this structure and to the content of
	 * this <code>XMLObject</code>.
	 * 
	 * @param childStructure
	 *            The new child to insert.
	 * @throws MarshalException
	 *             if the specified structure can't be added as child.
	 */
	public void putChildStructure(DOMStructure childStructure) throws MarshalException
	{
		super.putChildStructure(childStructure);
		// Each child is recorded both by the superclass and in content_, and content_ is what
		// getContent exposes.
		content_.add(childStructure);
	}

	/**
	 * Returns the children of the superclass followed by the content of this
	 * <code>XMLObject</code>.
	 * 
	 * @return A <code>List</code> containing all children of this structure.
	 */
	protected List getChildStructures()
	{
		List l = super.getChildStructures();
		// The superclass children come first, then content_ in insertion order. The list returned
		// by the superclass is extended in place.
		l.addAll(content_);
		return l;
	}

}
