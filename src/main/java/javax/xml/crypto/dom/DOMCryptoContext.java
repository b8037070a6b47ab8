/*
 * Holds the state for one XML crypto operation: a namespace prefix per URI, a default prefix, a
 * base URI, a URI dereferencer, a key selector, named properties, a table from ID values to
 * elements, and a general key/value map. Everything is kept in HashMaps or plain fields set
 * through accessors. The ID methods check their arguments for null or empty values; the other
 * setters accept any value, null included.
 */
package javax.xml.crypto.dom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class DOMCryptoContext implements XMLCryptoContext {

	/**
	 * Maps namespace URI to prefix; putNamespacePrefix keeps an entry only for a non-empty prefix.
	 */
	private Map namespacePrefixMap_;
	private String defaultPrefix_;
	private String baseURI_;
	private URIDereferencer dereferencer_;
	private Map propertyMap_;
	private KeySelector keySelector_;
	private Map domIdMap_;
	private Map map_;

	protected DOMCryptoContext() {
		this.namespacePrefixMap_ = new HashMap();
		this.propertyMap_ = new HashMap();
		this.domIdMap_ = new HashMap();
		this.map_ = new HashMap();
	}

	/**
	 * A URI with no mapping falls back to defaultPrefix, which may itself be null.
	 */
	public String getNamespacePrefix(String namespaceURI, String defaultPrefix) {
		String result;

		if ((result = (String) this.namespacePrefixMap_.get(namespaceURI)) == null) {
			result = defaultPrefix;
		}
		return result;
	}

	public String putNamespacePrefix(String namespaceURI, String prefix) {
		String result;

		// A null or empty prefix removes the mapping instead of storing it, and the removed
		// prefix, if any, is returned.
		if (prefix == null || prefix.equals(""))
			result = (String) this.namespacePrefixMap_.remove(namespaceURI);
		else {
			result = (String) this.namespacePrefixMap_.put(namespaceURI,
					prefix.toString());
		}
		return result;
	}

	public String getDefaultNamespacePrefix() {
		return this.defaultPrefix_;
	}

	public void setDefaultNamespacePrefix(String defaultPrefix) {
		this.defaultPrefix_ = defaultPrefix;
	}

	public String getBaseURI() {
		return this.baseURI_;
	}

	public void setBaseURI(String baseURI) {
		this.baseURI_ = baseURI;
	}

	public URIDereferencer getURIDereferencer() {
		return this.dereferencer_;
	}

	public void setURIDereferencer(URIDereferencer dereferencer) {
		this.dereferencer_ = dereferencer;
	}

	public Object getProperty(String name) {
		return this.propertyMap_.get(name);
	}

	/**
	 * Unlike put, a null value is stored here rather than removing the name; the previous value is
	 * returned.
	 */
	public Object setProperty(String name, Object value) {
		return this.propertyMap_.put(name, value);
	}

	public KeySelector getKeySelector() {
		return this.keySelector_;
	}

	public void setKeySelector(KeySelector ks) {
		this.keySelector_ = ks;
	}

	public Element getElementById(String idValue) {
		if (idValue == null) {
			throw new NullPointerException(
					"Argument 'idValue' can not be null");
		}

		return ((Element) this.domIdMap_.get(idValue));
	}

	public void setIdAttributeNS(Element element, String namespaceURI,
			String localName) {
		if (element == null) {
			throw new NullPointerException(
					"Argument 'element' can not be null");
		}
		if (localName == null) {
			throw new NullPointerException(
					"Argument 'localName' can not be null");
		}
		Attr attr = element.getAttributeNodeNS(namespaceURI, localName);
		if (attr == null) {
			throw new IllegalArgumentException("Argument 'localName'="
					+ localName + " is not an attribute");
		}
		String attrValue = attr.getValue();
		if ((attrValue == null) || (attrValue.length() < 1)) {
			throw new IllegalArgumentException("Attribute 'localName'="
					+ localName + " has an empty value");
		}
		// A second element with the same ID value replaces the first: if two elements both have
		// Id="a", only the later one is found by getElementById("a").
		this.domIdMap_.put(attrValue, element);
	}

	/**
	 * Entries map ID value to Element, and their order follows the HashMap, so it is unspecified.
	 */
	public Iterator iterator() {
		return this.domIdMap_.entrySet().iterator();
	}

	public Object get(Object key) {
		return this.map_.get(key);
	}

	/**
	 * A null value removes the key rather than storing null; either way the previous value is
	 * returned.
	 */
	public Object put(Object key, Object value) {
		if (value == null) {
			return this.map_.remove(key);
		}
		return this.map_.put(key, value);
	}
}
