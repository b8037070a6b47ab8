package iaik.xml.crypto.dom;

import iaik.utils.Base64Exception;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * This internal class represents an abstract DOM structure. It can be
 * marshaled and unmarshaled. In addition it supports a limited form of garbage
 * collection (the actually assumption underlying the design is that an instance
 * of this class knows that node it represents and that node has a link to
 * another instance of this class). <br>
 * 
 * An instance of this class or any of its subclasses holds an arbitrary number
 * of references to other xml.crypto (i.e. subclasses of this class) but a
 * maximum of one reference to another instance of this class.
 * 
 */

public abstract class DOMStructure extends javax.xml.crypto.dom.DOMStructure
		implements XMLStructure
{

	/**
	 * Helper for wrapping IDs.
	 * 
	 */
	static final class ID
	{
		/** Id */
		final String id_;

		/**
		 * Constructor.
		 * 
		 * @param id
		 */
		protected ID(String id)
		{
			id_ = id;
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public boolean equals(Object anObject)
		{
			// Equality and hash both use only the string, as required for HashMap keys.
			if (this == anObject)
			{
				return true;
			}

			if (anObject instanceof ID)
			{
				return id_.equals(((ID) anObject).id_);
			}

			return false;
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public int hashCode()
		{
			return id_.hashCode();
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public String toString()
		{
			return id_.toString();
		}
	}

	/** The ID of this structure, set when an ID attribute is unmarshaled. */
	private ID id_;

	/**
	 * Returns a ID wrapper for the passed id string.
	 * @param id
	 * @return a ID wrapper for the passed id string
	 */
	protected static ID newIDforLookUp(String id)
	{
		// Wrappers compare by value, so a fresh wrapper finds an entry stored under another
		// instance with the same string.
		return new ID(id);
	}
	
	/** Maps (Namespace, LocalName) pairs to the corresponding implementing classes. */
	protected static final Map implMap_;
	
	static
	{
		implMap_ = new HashMap();
	}

	protected final static void putImplClass(String nameSpace, String elementName, String implClassName)
	{
		// The key is the namespace, a space, then the local name. For example, "urn:a" and "Foo"
		// give "urn:a Foo". A null namespace becomes the text "null", and getImplClass builds the
		// same key, so lookups still match.
		implMap_.put(nameSpace + " " + elementName, implClassName);
	}

	protected final static String getImplClass(String nameSpace, String elementName)
	{
		return (String) implMap_.get(nameSpace + " " + elementName);
	}

	/**
	 * Factory method to create the appropriate DOMStructure instance for the
	 * specified element.
	 * 
	 * @param node
	 *            The element to create the object structure for.
	 * @param context
	 *            The unmarshalling context for this element.
	 * 
	 * @throws MarshalException
	 */
	public static DOMStructure getInstance(Node node, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException
	{
		// A null node is rejected with NullPointerException and a non-element with
		// IllegalArgumentException. A registered element yields a new instance; any unregistered
		// namespace and local name pair yields null, which unmarshalStructures skips.
		if (node == null)
		{
			throw new NullPointerException("Argument 'node' must not be null");
		}
		if (node.getNodeType() != Node.ELEMENT_NODE)
		{
			throw new IllegalArgumentException("Given node '" + node + "' must be of type '"
					+ Element.class.getName() + "'.");
		}

		String localName = node.getLocalName();
		String nsUri = node.getNamespaceURI();
		String className = getImplClass(nsUri, localName);

		if (className != null)
		{
			Class implClass;
			// Implementation classes are resolved through the loader that loaded DOMStructure. A
			// null loader (the bootstrap loader) falls back to Class.forName.
			ClassLoader cl = DOMStructure.class.getClassLoader();
			if (cl != null)
			{
				try
				{
					implClass = cl.loadClass(className);
				}
				catch (ClassNotFoundException e)
				{
					throw new MarshalException("Implementation class '" + className + "' of element '" + nsUri + ":"
							+ localName + "' not found. " + e.getMessage());
				}
			}
			else
			{
				try
				{
					implClass = Class.forName(className);
				}
				catch (ClassNotFoundException e)
				{
					throw new MarshalException("Implementation class '" + className + "' of element '" + nsUri + ":"
							+ localName + "' not found. " + e.getMessage());
				}
			}

			// Each registered class needs a public constructor taking (DOMCryptoContext, Node),
			// because getConstructor finds only public ones.
			Class[] conParam = new Class[] {javax.xml.crypto.dom.DOMCryptoContext.class, Node.class };
			try
			{
				Constructor con = implClass.getConstructor(conParam);
				return (DOMStructure) con.newInstance(new Object[] {context, node});
			}
			catch (InvocationTargetException e)
			{
				// The constructor's own RuntimeException or MarshalException is rethrown
				// unwrapped, so callers see the original failure.
				Throwable t = e.getTargetException();
				if (t instanceof RuntimeException)
				{
					throw (RuntimeException) t;
				}
				else if (t instanceof MarshalException)
				{
					throw (MarshalException) t;
				}
				else
				{
					throw new MarshalException("Invocation failed when creating an instance of class '" + className
							+ "' for element '" + nsUri + ":" + localName + "'. " + e.getMessage(), e);
				}
			}
			catch (Exception e)
			{
				// This also catches a missing constructor, an abstract class, access errors, and a
				// ClassCastException when the class is not a DOMStructure.
				throw new MarshalException("Failed to create instance of class '" + className + "' for element '"
						+ nsUri + ":" + localName + "'. " + e.getMessage(), e);
			}
		}

		return null;
	}

	/** State of a structure that has not been initialized. */
	public static final int STATE_UNINITIALIZED = -1;

	/** State of a newly created structure that has not been marshaled or unmarshaled yet. */
	public static final int STATE_CREATED = 0;

	/** State of a structure after marshal() has created its element and attributes. */
	public static final int STATE_MARSHALED = 1;

	/** State of a structure after unmarshal() has read its element and attributes. */
	public static final int STATE_UNMARSHALED = 3;

	/**
	 * The current marshaling state of this structure.
	 */
	protected int state_;

	/**
	 * This structure's node.
	 */
	private Node node_;

	/**
	 * The nodes parent structure. May be null if no parent exists.
	 */
	private DOMStructure parentStructure_;

	static final Method LOOKUP_NS_URI;
	static final Method IS_DEFAULT_NS;
	/**
	 * The DOM Level 3 lookups are resolved reflectively. If either is missing, its field stays
	 * null and isNSDeclInScope falls back to walking the attributes. Any Throwable is swallowed
	 * here.
	 */
	static 
	{
		{
			Method lookupNsUri = null;
			Method isDefaultNS = null;
			try
			{
				lookupNsUri = Element.class.getMethod("lookupNamespaceURI",
						new Class[] {String.class});
				isDefaultNS = Element.class.getMethod("isDefaultNamespace", 
								new Class[] {String.class});
			}
			catch (Throwable e)
			{
			}
			LOOKUP_NS_URI = lookupNsUri;
			IS_DEFAULT_NS = isDefaultNS;
		}
	}

	/**
	 * This is a static switch, so it changes getHere() for every instance in the JVM.
	 */
	private static boolean compatibilityPrior1_14 = false;

	/**
	 * {@inheritDoc}
	 * 
	 */
	public boolean isFeatureSupported(String feature)
	{
		// No feature is reported as supported.
		return false;
	}

	/**
	 * Creates a structure without a node.
	 * 
	 */
	protected DOMStructure()
	{
		// The superclass needs a non-null node, so it gets a DummyNode. This class keeps its own
		// node in node_, and getNode() is final and returns node_, so the dummy is never read
		// through this class.
		super(new DummyNode());
		state_ = STATE_CREATED;
	}

	/**
	 * Creates a structure for the given element node.
	 * 
	 * @param node
	 */
	protected DOMStructure(Node node)
	{
		super(new DummyNode());
		if (node == null)
		{
			throw new NullPointerException("Argument 'node' must not be null");
		}
		if (node.getNodeType() != Node.ELEMENT_NODE)
		{
			throw new IllegalArgumentException("Given node '" + node + "' must be of type '"
					+ Element.class.getName() + "'.");
		}
		node_ = node;
		state_ = STATE_CREATED;
	}

	/**
	 * Returns this DOMStructure's node.
	 * 
	 * @return
	 */
	public final Node getNode()
	{
		return node_;
	}

	/**
	 * Sets this DOMStructure Node to <code>node</code>, checking that a
	 * replacement node belongs to the parent structure's node.
	 * 
	 * @param node
	 */
	protected final void setNode(Node node) throws MarshalException
	{
		// The check runs only when a node is replaced and a parent structure exists. The new
		// node's DOM parent must be the parent structure's node. The first assignment, while node_
		// is null, is never checked.
		if (node_ != null && node != null && getParentStructure() != null
				&& getParentStructure().getNode() != node.getParentNode())
		{
			throw new MarshalException("Inconsistent Data Structure, please contact IAIK");
		}
		node_ = node;
	}

	/**
	 * Returns the name of this node without considering the prefix.
	 * 
	 * @return the name of this node without considering the prefix.
	 */
	public abstract String getLocalName();

	/**
	 * Returns the namespace URI of this XML structure.
	 * 
	 * @return the namespace URI of this XML structure.
	 */
	public abstract String getNamespace();

	/**
	 * Combines the passed strings in a corresponding way to form a qualified
	 * XML name: namspacePrefix:localName
	 * 
	 * @param namespacePrefix
	 * @param localName
	 * @return a qualified XML name
	 */
	public static String getQualifiedName(String namespacePrefix, String localName)
	{
		// For example, ("ds", "Signature") gives "ds:Signature", while a null or empty prefix
		// gives "Signature".
		if (namespacePrefix != null && namespacePrefix.length() > 0)
		{
			return namespacePrefix + ":" + localName;
		}
		else
		{
			return localName;
		}
	}

	protected static void addBytesToElement(Element element, byte[] bytes, javax.xml.crypto.dom.DOMCryptoContext context)
			throws MarshalException
	{
		try
		{
			// The line-break bytes come from the context property and are passed on unchanged,
			// including null when the property is unset.
			DOMUtils.addBytesToElement(element, bytes, (byte[]) context.getProperty("iaik.xml.crypto.base64.linebreak"));
		}
		catch (IOException e)
		{
			throw new MarshalException("Failed to marshal property", e);
		}
	}

	protected static void addBytesToElement(Element element, InputStream bytes, javax.xml.crypto.dom.DOMCryptoContext context)
			throws MarshalException
	{
		try
		{
			DOMUtils.addBytesToElement(element, bytes, (byte[]) context.getProperty("iaik.xml.crypto.base64.linebreak"));
		}
		catch (IOException e)
		{
			throw new MarshalException(e);
		}
	}

	protected static InputStream getBytesFromElementStream(Element element) throws MarshalException
	{
		try
		{
			return DOMUtils.getBytesFromElementChildrensStream(element);
		}
		catch (IOException e)
		{
			throw new MarshalException(e);
		}
	}

	protected static byte[] getBytesFromElement(Element element) throws MarshalException
	{
		try
		{
			return DOMUtils.getBytesFromElementChildrens(element);
		}
		catch (Base64Exception e)
		{
			throw new MarshalException("Unmarshaling failed", e);
		}
		catch (IOException e)
		{
			throw new MarshalException("Unmarshaling failed", e);
		}
	}

	/**
	 * Combines the passed string and the local name in a corresponding way to
	 * form a qualified XML name. This is a convenience method.
	 * 
	 * @param namespacePrefix
	 * @return a qualified XML name
	 */
	public String getQualifiedName(String namespacePrefix)
	{
		return getQualifiedName(namespacePrefix, getLocalName());
	}

	/**
	 * Marshal the DOMStructure to the parent Node.<BR>
	 * This default implementation works with <code>marshalElement</code>,
	 * <code>marshalAttributes</code>, <code>marshalIDAttribute</code> and
	 * <code>getChildStructures</code> requiring the subclasses to implement at
	 * least the first four methods to marshal their data.<BR>
	 * Please refer to the documentation of these methods.<BR>
	 * Allow entering this method more than once. Only do the marshaling the
	 * first time. Must be recoded if for some reason a better marshal without
	 * reusing the old DOMStructure is provided.<BR>
	 * <code>getNode()</code> == <code>nextSibling</code> == <code>null</code>
	 * implies a whole new iaik.dom.Node has to be built. In this case the
	 * DOMStructure has to use the parent.ownerDocument to create the new
	 * Element. The same applies, when the same DOMStructure is reused to create
	 * the same structure in a new document. parent != getNode().parentNode ==>
	 * DOMStructure was reused. The same DOMStructure has probably changed state_
	 * to STATE_UNMARSHALED.
	 * 
	 * @param context
	 * @param parent
	 * @param nextSibling
	 * @return
	 * @throws MarshalException
	 */
	public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException
	{
		// Precondition: once a parent structure is set, the given parent node must be exactly that
		// structure's node, otherwise marshaling fails.
		if (getParentStructure() != null)
		{
			if (parent != getParentStructure().getNode())
				throw new MarshalException("Inconsistent Data Structure, please contact IAIK");
		}

		// If the structure has not been marshaled in the current document
		// marshal it.
		if ((state_ < STATE_MARSHALED) || (getNode() == null)
				|| (parent.getOwnerDocument() != getNode().getOwnerDocument()))
		{
			setNode(marshalElement(context, parent, nextSibling));
			marshalAttributes(context, (Element) getNode());

			if (getNode().getNodeType() == Node.ELEMENT_NODE)
			{
				Attr idAttribute = marshalIDAttribute(context, (Element) getNode());
				if (idAttribute != null)
				{
					((Element) getNode()).setAttributeNodeNS(idAttribute);
					// The ID attribute is registered on the element with no namespace, under the
					// attribute's local name.
					context.setIdAttributeNS((Element) node_, null, idAttribute.getLocalName());
				}
			}
			state_ = STATE_MARSHALED;
		}
		List childStructures = getChildStructures();
		if ((childStructures != null) && (!childStructures.isEmpty()))
		{
			Iterator childIterator = childStructures.iterator();
			while (childIterator.hasNext())
			{
				XMLStructure childXMLStructure = (XMLStructure) childIterator.next();
				if (childXMLStructure instanceof DOMStructure)
				{
					DOMStructure childStructure = (DOMStructure) childXMLStructure;
					// setParentStructure throws if the child already has another parent. A child
					// marshaled or unmarshaled before keeps this one as its parent.
					childStructure.setParentStructure(this);
					// A null nextSibling appends, so children appear in the order
					// getChildStructures returns them.
					childStructure.marshal(context, getNode(), null);
				}
				else if (childXMLStructure instanceof javax.xml.crypto.dom.DOMStructure)
				{
					Node childNode = ((javax.xml.crypto.dom.DOMStructure) childXMLStructure).getNode();
					Node thisNode = getNode();
					if (childNode.getOwnerDocument() != thisNode.getOwnerDocument())
					{
						// sync documents, this will not throw
						// NO_MODIFICATION_ALLOWED_ERROR
						childNode = thisNode.getOwnerDocument().importNode(childNode, true);
					}
					thisNode.appendChild(childNode);
				}
				else
				{
					throw new MarshalException(getClass().getName() + " supports the DOM marshaling mechanism only");
				}
			}
		}

		return getNode();
	}

	/**
	 * Creates a new Element and puts it to <code>parent</code> before
	 * <code>nextSibling</code>. This is a default implementation based on the
	 * local name and namespace URI of this iaik.dom.Elements. Can be overridden
	 * to alter the behavior.
	 * 
	 * 
	 * @param context
	 * @param parent
	 * @param nextSibling
	 * @return
	 * @throws MarshalException
	 */
	protected Element marshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException
	{
		Document doc = DOMUtils.getOwnerDocument(parent);
		// A namespace with no registered prefix takes the context's default prefix. An empty
		// prefix gives an unprefixed element name.
		String qualifiedName = getQualifiedName(context.getNamespacePrefix(getNamespace(),
				context.getDefaultNamespacePrefix()));
		return (Element) parent.insertBefore(doc.createElementNS(getNamespace(), qualifiedName), nextSibling);
	}

	/**
	 * Marshals the Namespace Definitionattributes, if not Element dependend.
	 * This is a default implementation that marshals namespace definition on the
	 * same element as the iaik.dom.Element.
	 * 
	 * @param context
	 * @param parent
	 * @throws MarshalException
	 */
	protected void marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext context, Element parent)
			throws MarshalException
	{
		
    String nsURI = getNamespace();
    String nsPrefix = context.getNamespacePrefix(nsURI, context
        .getDefaultNamespacePrefix());
    
    DOMStructure parentStructure = getParentStructure();
    // namespace is not yet been declared in document or one of its
		// parent nodes
		if (parentStructure == null || !parentStructure.isNSDeclInScope(nsPrefix, nsURI))
		{
			DOMUtils.createNSDeclAttribute(context, parent, getNamespace());
		}
	}

	/**
	 * Determines if a namespace has been declared in the document or one of its
	 * parent nodes.
	 * 
	 * @param nsPrefix
	 *            the namespace prefix
	 * @param namespaceURI
	 *            the namespace URI
	 * @return true if the namespace has been declared, otherwise false
	 * @throws MarshalException
	 */
	protected boolean isNSDeclInScope(String nsPrefix, String namespaceURI) throws MarshalException
	{

		try
		{
			Node n = getNode();
			// An empty or null prefix means the default namespace, so isDefaultNamespace is used.
			// The result is compared with Boolean.TRUE.
			if ((nsPrefix == null || nsPrefix.equals("")) && IS_DEFAULT_NS != null)
			{
				return IS_DEFAULT_NS.invoke(n, new String[]{namespaceURI}).equals(Boolean.TRUE);
			}
			if (LOOKUP_NS_URI != null)
			{
				// lookupNamespaceURI returns null for an unbound prefix, so the result is false. A
				// null namespaceURI throws here, and that is wrapped below.
				return namespaceURI.equals((String) LOOKUP_NS_URI.invoke(n, new String[]{nsPrefix}));
			}
			else if (IS_DEFAULT_NS != null || LOOKUP_NS_URI != null)
			{
				// either both methods or neither should be available
				throw new MarshalException(
						"Either both isDefaultNamespace and lookupNamespaceURI or none MUST be available"
								+ n.getClass());
			}
			return hasNSDeclAttrInScope(nsPrefix, namespaceURI);
		}
		catch (Throwable e)
		{
			// Reflection failures and runtime exceptions alike come back as MarshalException.
			throw new MarshalException(e);
		}
	}

	/**
	 * Has a namespace declaration attribute has been declared in the document or
	 * one of its parent nodes? (used when JRE doesn't support
	 * Node.isDefaultNamespace and Node.lookupNamespace)
	 * 
	 * @param nsPrefix
	 *            the namespace prefix
	 * @param namespaceURI
	 *            the namespace URI
	 * @return true if the namespace has been declared, otherwise false
	 */
	protected boolean hasNSDeclAttrInScope(String nsPrefix, String namespaceURI)
	{
		// The walk goes from this node up to the document node. The nearest matching declaration
		// decides the result, even if it binds a different URI, so an inner redeclaration shadows
		// outer ones.
		Node node = getNode();
		// walk all attributes of each ancestor until a namespace decl attribute
		// is found
		while (node != null && node.getNodeType() != Node.DOCUMENT_NODE)
		{
			// check if namespace is declared in this element
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Node n = attrs.item(i);
				String nPrefix = n.getPrefix();
				String nLName = n.getLocalName();

				String nNSDeclURI = n.getNodeValue();
				if ((nsPrefix == null || nsPrefix.equals(""))
						&& DOMUtils.NamespaceSpecNSPrefix.equals(nLName)) { return nNSDeclURI.equals(namespaceURI); }
				if (DOMUtils.NamespaceSpecNSPrefix.equals(nPrefix) && nLName.equals(nsPrefix)) { return nNSDeclURI
						.equals(namespaceURI); }
			}
			node = node.getParentNode();
		}
		return false;
	}

	/**
	 * Marshals the ID Attribute if the DOM Element is also defined with an Id
	 * Attribute. Override to return the ID attribute of the element. Default:
	 * returns null.
	 * 
	 * @param context
	 *            The marshalling context
	 * @param parent
	 *            The Element containing the Attribute
	 */
	protected Attr marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext context, Element parent)
	{
		return null;
	}

	/**
	 * Unmarshals the this DOMStructure from the DOM Node <code>node_</code>.
	 * For this purpose <code>node_</code> has to implement interface
	 * <code>Element</code>. Calls <code>unmarshalElement</code>,
	 * <code>unmarshalAttributes</code> and
	 * <code>unmarshalStructures</code>.<BR>
	 * Reenterable. Hence only unmarshaling the element and attributes the
	 * first time.
	 * 
	 * @param context
	 * @throws MarshalException
	 */
	public void unmarshal(javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException
	{
		// Re-entry reads the element and its attributes only once. Children are unmarshaled on
		// every call, so putChildStructure runs again each time.
		if (state_ < STATE_UNMARSHALED)
		{
			// The cast needs an Element. The node constructor enforces this, but a structure built
			// without a node has none.
			unmarshalElement(context, (Element) getNode());
			NamedNodeMap attributes = getNode().getAttributes();
			if ((attributes != null) && (attributes.getLength() > 0))
			{
				unmarshalAttributes(attributes, context);
			}
			state_ = STATE_UNMARSHALED;
		}
		NodeList childNodes = getNode().getChildNodes();
		if ((childNodes != null) && (childNodes.getLength() > 0))
		{
			unmarshalStructures(childNodes, context);
		}
	}

	/**
	 * Unmarshals the Element. Default: registers the namespace declarations of
	 * the element and the element's own namespace prefix with the context.
	 * Override for different behavior.
	 * @param context
	 * @param element
	 * @throws MarshalException
	 */
	protected void unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Element element)
			throws MarshalException
	{

		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attr = attributes.item(i);
			// if the attribute is a namespace declaration
			if (DOMUtils.NamespaceSpecNSPrefix.equals(attr.getPrefix()))
			{
				String uriString = attr.getNodeValue();
				// add namespace only if an equivalent prefix can't already be
				// found in context
				if (context.getNamespacePrefix(uriString, null) == null)
				{
					// An empty URI is rejected only when the context has no prefix for it.
					if (uriString == null || uriString.equals(""))
					{
						throw new MarshalException("Invalid Namespace Declaration");
					}
					context.putNamespacePrefix(uriString, attr.getLocalName());
				}
			}
		}
		// also add the namespace corresponding to the element namespace
		if ((element.getNamespaceURI() != null)
				&& (context.getNamespacePrefix(element.getNamespaceURI(), null) == null)
				&& (element.getPrefix() != null))
		{
			context.putNamespacePrefix(element.getNamespaceURI(), element.getPrefix());
		}
	}

	/**
	 * Unmarshals the Elements attributes. For this Unmarshaling Context and the
	 * omedded DOM Attributes Interface
	 * 
	 * @param attributes
	 * @param context
	 * @throws MarshalException
	 *             Override for different behavior. Default: does nothing.
	 */
	protected void unmarshalAttributes(NamedNodeMap attributes, javax.xml.crypto.dom.DOMCryptoContext context)
			throws MarshalException
	{
	}

	/**
	 * Searches for the Value of the IDAttribute with the given name and
	 * registers this structure under that ID in the context.
	 * @param attributes
	 * @param context
	 * @param tagName
	 *            ID attributes name
	 * @return the interned ID value, or null if there is no such attribute
	 * @throws MarshalException
	 *             if the ID is already registered for another structure
	 */
	protected String unmarshalIDAttribute(NamedNodeMap attributes,
			javax.xml.crypto.dom.DOMCryptoContext context, String tagName)
			throws MarshalException
	{
		// Get the ID Attribute.
		Attr idAttr = (Attr) attributes.getNamedItemNS(null, tagName);

		if (idAttr != null)
		{
			// wrap ID to better fine into the HashMap
			id_ = newIDforLookUp(idAttr.getValue());
			// check for Duplicates. 
			DOMStructure previous = null;
			// For this package's DOMCryptoContext only the ID mapping is stored. For other
			// contexts the attribute is also registered as an ID attribute on the element first.
			if(context instanceof DOMCryptoContext)
			{
				// The ID wrapper keeps these keys apart from plain String keys in the same context
				// map, because ID.equals matches only other ID instances.
				previous = (DOMStructure)context.put(id_, this);
			}
			else
			{
				String idAttrLocalName = idAttr.getLocalName();
				String idAttrNameSpaceURI = idAttr.getNamespaceURI();
				context.setIdAttributeNS((Element)getNode(), idAttrNameSpaceURI, idAttrLocalName);
				previous = (DOMStructure)context.put(id_, this);
			}
			// The context already maps the ID to this structure when the duplicate is reported.
			// The earlier entry has been replaced.
			if (previous != null)
				throw new DuplicateIdException(previous, this);
			return idAttr.getValue().intern();
		}
		else
			return null;
	}

	/**
	 * Unmarshal the childstructures of this one!! For this Unmarshaling Context
	 * and the omedded DOM NodeList Interface.
	 * @param nodes
	 * @param context
	 * @throws MarshalException
	 */
	protected void unmarshalStructures(NodeList nodes, javax.xml.crypto.dom.DOMCryptoContext context)
			throws MarshalException
	{
		if (nodes == null) { return; }
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node childNode = nodes.item(i);
			// Only element children are considered. Text, comments and elements with no registered
			// class are dropped without error.
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				DOMStructure childStructure = getInstance(childNode, context);
				if (childStructure != null)
				{
					putChildStructure(childStructure);
				}
			}
		}
	}

	/**
	 * Gets all DOMStructres that represent the children of this DOMStructures node.
	 * This should only return the direct child structs, method will be called in a chain when marshaling.
	 * (like marshaling of a XMLSignature's SignedInfo).<BR>
	 * This means, all the XML Objects must be suppplied. Default: returns empty list.<BR>
	 * @return empty list
	 */
	protected List getChildStructures()
	{
		// Returns a new empty list on each call. Subclasses that hold children override it.
		return new ArrayList();
	}

	/**
	 * Inserts a new structure into this one. Some subtypes must verify, that the
	 * substruct is one of the expected types, (like Object inserts only d{Manifest|SignatureProperties}'ses
	 * Sets the childes parent.<BR>
	 * This default behavior permits every type and should thus be overriden.<BR>
	 * Allows null to fill the space. So the size of children is correct.
	 * @param childStructure
	 */
	protected void putChildStructure(DOMStructure childStructure) throws MarshalException
	{
		// Null is accepted and ignored here.
		if (childStructure != null)
			childStructure.setParentStructure(this);
	}

	/**
	 * Sets the Parent of this Structure to the one provided.
	 * If the Parant (resp. this) already has another parent = in the
	 * child list of its parent, this should cause an Error. Then throws
	 * a MarshalException
	 */
	protected void setParentStructure(DOMStructure parentStructure) throws MarshalException
	{
		// Setting the same parent again, as a repeated marshal does, changes nothing. Any change from
		// one non-null parent to another throws. Setting null is always allowed and is the only way
		// to detach.
		if (parentStructure_ != null && parentStructure_ == parentStructure)
			return;
		else if (parentStructure_ != null && parentStructure != null)
			throw new MarshalException("ParentStructure of " + getLocalName() + " cannot be set twice. "
					+" Currently value "+parentStructure_.getLocalName()+" cannot be set to "+parentStructure.getLocalName());
		parentStructure_ = parentStructure;
	}

	/**
	 * Gets the parent structure of another.
	 * @param childStruct
	 *            the child.
	 * @return the Parent of <code>childStruct</code>.
	 */
	protected static DOMStructure getParentStructureOf(DOMStructure childStruct)
	{
		return childStruct.getParentStructure();
	}

	/**
	 * Gets the Parent of this instance.
	 */
	protected DOMStructure getParentStructure()
	{
		return parentStructure_;
	}

	/**
	 * Wraps a unknown Node as a Part of another Structure. The wrapped node is
	 * not cloned here.
	 * @param node
	 *            Node to wrap
	 * @return NodeWrapper instance.
	 */

	public static DOMStructure wrapNode(Node node)
	{
		return new NodeWrapper(node);
	}

	//------------------------------------------------------------------

	/**
	 * Removes the actual DOM Object and all children.
	 * 
	 * @param structure
	 */
	protected static void clearMarshalling(DOMStructure structure)
	{
		structure.clearMarshalling();
	}

	/**
	 * Removes the actual DOM Object and all children.
	 *  
	 */
	protected void clearMarshalling()
	{
		// let children remove them selves from the document
		List childStructures = getChildStructures();
		// Children are cleared depth first, before this node is removed. Every entry must be a
		// DOMStructure, or the cast fails.
		if (childStructures != null && childStructures.size() > 0)
		{
			Iterator iter = childStructures.iterator();
			while (iter.hasNext())
			{
				DOMStructure s = (DOMStructure) iter.next();
				s.clearMarshalling();
			}
		}
		// remove this DOM Node!
		getNode().getParentNode().removeChild(node_);
		node_ = null;
		parentStructure_ = null;
		// Back to STATE_CREATED, so the next marshal builds a new element.
		state_ = STATE_CREATED;
	}

	/**
	 * Switches <code>getHere()</code> back to returning the node itself.
	 * @param b
	 */
	public static void setBackToCompatibilityPrior1_14(boolean b)
	{
		compatibilityPrior1_14 = b;
	}

	/**
	 * Returns the Node containing the URI. Returns the "URI" attribute of this
	 * structure's node if present, otherwise getNode(). In compatibility mode
	 * getNode() is always returned.
	 * @return Node containing the URI
	 */
	protected Node getHere()
	{
		Node here = getNode();
		if (here != null && !compatibilityPrior1_14)
		{
			NamedNodeMap attrs = here.getAttributes();
			if (attrs != null)
			{
				// Only a URI attribute without a namespace is matched. A namespaced URI attribute
				// leaves getNode() as the result.
				Node attr = attrs.getNamedItemNS(null, "URI");
				if (attr != null)
				{
					here = attr;
				}
			}
		}
		return here;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public String toString()
	{
		String s = getClass().getName() + "(";
		switch (state_)
		{
			case STATE_UNINITIALIZED:
				s += "STATE_UNINITIALIZED";
				break;
			case STATE_CREATED:
				s += "STATE_CREATED";
				break;
			case STATE_MARSHALED:
				s += "STATE_MARSHALED";
				break;
			case STATE_UNMARSHALED:
				s += "STATE_UNMARSHALED";
				break;
			default:
				s += "STATE_UNKNOWN " + state_;
		}
		s += ")";
		if ((node_ != null) && !(node_ instanceof DummyNode))
		{
			s += " : " + DOMUtils.nodeToString(node_);
		}
		return s;
	}

	//------------------------------------------------------------------
	//
	// private/protected helper stuff
	//
	//------------------------------------------------------------------

	/**
	 * Special Wrapper for Nodes.
	 * 
	 */
	protected final static class NodeWrapper extends DOMStructure
	{

		/**
		 * Wraps the Node.
		 * @param node
		 *            The Node to wrap.
		 */
		protected NodeWrapper(Node node)
		{
			try
			{
				setNode(node);
			}
			catch (MarshalException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}

		/**
		 * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
		 */
		public String getLocalName()
		{
			return getNode().getLocalName();
		}

		/**
		 * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
		 */
		public String getNamespace()
		{
			return getNode().getNamespaceURI();
		}

		protected void clearMarshalling()
		{
			// let children remove them selves from the document
			List childStructures = getChildStructures();
			if (childStructures != null && childStructures.size() > 0)
			{
				Iterator iter = childStructures.iterator();
				while (iter.hasNext())
				{
					DOMStructure s = (DOMStructure) iter.next();
					s.clearMarshalling();
				}
			}
			// the wrapped node is kept; only the parent link is cleared
			try
			{
				// With a null argument setParentStructure never throws, so the empty catch is not
				// reached. The wrapped node and its state are kept.
				setParentStructure(null);
			}
			catch (MarshalException e)
			{
			}
		}

		//------------------------------------------------------------------

		/**
		 * Copy the Oject into the Document and set the own_namespace_USE the
		 * own!!.
		 * @param context
		 *            DOMCrypoContext to marshal
		 * @param parent
		 *            parent of resulting Object Note: DOMStructure.parent must
		 *            not be set as the Node was not created here.
		 * @param nextSibling
		 *            next sibling
		 */
		public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parent, Node nextSibling)
				throws MarshalException
		{

			// Unlike the base marshal, the parent structure is not checked here, and nextSibling
			// is ignored: the copy is always appended last.
			Document parentDocument = parent.getOwnerDocument();
			Node wrappedNode = getNode();
			if (wrappedNode.getOwnerDocument() != parentDocument)
			{
				// A node from another document is deep-imported. The wrapper then holds the copy,
				// and the original stays where it was.
				setNode(parent.appendChild(parentDocument.importNode(getNode(), true)));
			}
			else
			{
				// A node already under this parent is refused. Under another parent in the same
				// document it is deep-cloned, and the original is left in place.
				if (parent == wrappedNode.getParentNode())
				{
					throw new MarshalException("A wrapped Node either has to be in another document "
							+ "so it can be imported, but it should not be marhalled twice into the same parent.");
				}
				setNode(parent.appendChild(wrappedNode.cloneNode(true)));
			}
			return getNode();
		}

	}

	/**
	 * This dummy node is intended to be used at the construction of a
	 * DOMStructure.<br>
	 * Trying to access a value of this node will throw an
	 * IllegalStateException.
	 * 
	 */
	private static class DummyNode implements Node
	{
		/**
		 * Every method throws IllegalStateException, so any access that reaches the placeholder
		 * node fails at once instead of returning a plausible value.
		 */
		public Node appendChild(Node newChild) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node cloneNode(boolean deep)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public NamedNodeMap getAttributes()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public NodeList getChildNodes()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node getFirstChild()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node getLastChild()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String getLocalName()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String getNamespaceURI()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node getNextSibling()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String getNodeName()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public short getNodeType()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String getNodeValue() throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Document getOwnerDocument()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node getParentNode()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String getPrefix()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node getPreviousSibling()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public boolean hasAttributes()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public boolean hasChildNodes()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node insertBefore(Node newChild, Node refChild) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public boolean isSupported(String feature, String version)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public void normalize()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node removeChild(Node oldChild) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Node replaceChild(Node newChild, Node oldChild) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public void setNodeValue(String nodeValue) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public void setPrefix(String prefix) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String getBaseURI()
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public short compareDocumentPosition(Node other) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String getTextContent() throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public void setTextContent(String textContent) throws DOMException
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public boolean isSameNode(Node other)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String lookupPrefix(String namespaceURI)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public boolean isDefaultNamespace(String namespaceURI)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public String lookupNamespaceURI(String prefix)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public boolean isEqualNode(Node other)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Object getFeature(String feature, String version)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Object setUserData(String key, Object data, UserDataHandler handler)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}

		public Object getUserData(String key)
		{
			throw new IllegalStateException("Internal Error, please contact IAIK");
		}
	};
}
