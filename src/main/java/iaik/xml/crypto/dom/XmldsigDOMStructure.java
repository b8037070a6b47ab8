/*
 * Registers, once when the class is first initialized, which implementation class handles each XML
 * Signature element, keyed by namespace URI and local name. Subclasses report the XML Signature
 * namespace as their own. Calling the static init() is enough to run the registrations, because
 * invoking a static method initializes the class first.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * This is an internal base class for XML Signature DOM structures. It registers
 * the implementation classes of the XML Signature specific elements.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

  /**
   * Constructor used by derived classes for unmarshalling from
   * an XML representation.
   */
  protected XmldsigDOMStructure (Node node)
    throws MarshalException {
    // Hands the existing DOM node to the base class so the structure can be read from it.
    super(node);
  }

  protected XmldsigDOMStructure () {
    super();
  }

  /**
   * Matches the dsigns value used as the registration key in the static block below.
   */
  public String getNamespace () {
    return "http://www.w3.org/2000/09/xmldsig#";
  }


  // calling this triggers the static registrations below
  public static void init () {
    // nop
  }

  static {
    // register XML Signature specific classes
    final String dsigns = "http://www.w3.org/2000/09/xmldsig#";
    // Four namespaces besides the core signature one take part in the registrations: exclusive
    // canonicalization, XPath filter 2, XSLT and the extra ECDSA namespace.
    final String c14nns = "http://www.w3.org/2001/10/xml-exc-c14n#";
    final String fil2ns = "http://www.w3.org/2002/06/xmldsig-filter2";
    final String xsltns = "http://www.w3.org/1999/XSL/Transform";
    // These package prefixes are joined with simple class names to form fully qualified class
    // names, so each one must end with a dot.
    final String dsigpkg = "iaik.xml.crypto.dsig.";
    final String keypkg = "iaik.xml.crypto.dsig.keyinfo.";
    final String specpkg = "iaik.xml.crypto.dsig.spec.";
    final String ecdsans = "http://www.w3.org/2001/04/xmldsig-more#";

    putImplClass(dsigns, "SignedInfo", dsigpkg+"SignedInfoImpl");
    putImplClass(dsigns, "Reference", dsigpkg + "ReferenceImpl");
    putImplClass(dsigns, "SignatureMethod", dsigpkg + "SignatureMethodImpl");
    putImplClass(dsigns, "HMACOutputLength", specpkg + "HMACParameterImpl");
    putImplClass(dsigns, "DigestMethod", dsigpkg + "DigestMethodImpl");
    putImplClass(dsigns, "DigestValue", dsigpkg + "DigestValueImpl");
    putImplClass(dsigns, "CanonicalizationMethod",
                 dsigpkg + "CanonicalizationMethodImpl");
    putImplClass(c14nns, "InclusiveNamespaces",
                 specpkg + "ExcC14NParameterImpl");
    putImplClass(dsigns, "Transforms", dsigpkg + "TransformsImpl");
    putImplClass(dsigns, "Transform", dsigpkg + "TransformImpl");
    // "XPath" is registered twice; only the namespace tells the core XPath parameter apart from
    // the XPath filter 2 parameter, so both entries can coexist.
    putImplClass(dsigns, "XPath", specpkg + "XPathParameterImpl");
    putImplClass(fil2ns, "XPath", specpkg + "XPath2ParameterImpl");
    putImplClass(dsigns, "Object", dsigpkg + "XMLObjectImpl");
    putImplClass(dsigns, "Signature", dsigpkg + "XMLSignatureImpl");
    putImplClass(dsigns, "KeyInfo", keypkg + "KeyInfoImpl");
    putImplClass(dsigns, "KeyName", keypkg + "KeyNameImpl");
    putImplClass(dsigns, "KeyValue", keypkg + "KeyValueImpl");
    putImplClass(dsigns, "RetrievalMethod",
                 keypkg + "RetrievalMethodImpl");
    putImplClass(dsigns, "RSAKeyValue", keypkg + "RSAKeyValueImpl");
    putImplClass(dsigns, "DSAKeyValue", keypkg + "DSAKeyValueImpl");
    putImplClass(dsigns, "X509Data", keypkg + "X509DataImpl");
    putImplClass(dsigns, "X509IssuerSerial",
                 keypkg + "X509IssuerSerialImpl");
    putImplClass(dsigns, "SignatureProperties",
                 dsigpkg + "SignaturePropertiesImpl");
    putImplClass(dsigns, "SignatureProperty",
                 dsigpkg + "SignaturePropertyImpl");
    putImplClass(dsigns, "Manifest",
                 dsigpkg + "ManifestImpl");
    putImplClass(xsltns, "stylesheet",
                 specpkg + "XSLTTransformParameterImpl");
    // The ECDSAKeyValue mapping is added only when optional class loading is on and an ECC
    // provider class was found; otherwise that element gets no registration here.
    if (XSecProvider.optionalClassLoading() &&
         EccProviderAdapter.ECC_PROVIDER_CLASS != null) {
      // USE_ECCELERATE chooses which of the two key value classes handles the same element name.
      if (EccProviderAdapter.USE_ECCELERATE) {
        putImplClass(ecdsans, 
                     "ECDSAKeyValue",
                     keypkg + "EccelerateDSAKeyValueImpl");
      } else {
        putImplClass(ecdsans, 
                     "ECDSAKeyValue",
                     keypkg + "ECDSAKeyValueImpl");
      }
    }
  }

}
