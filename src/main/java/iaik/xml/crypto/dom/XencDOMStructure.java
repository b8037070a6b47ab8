/*
 * Registers, when the class is first initialized, which implementation class handles each XML
 * Encryption element, keyed by the xmlenc namespace and the element's local name, through the
 * inherited putImplClass. Calling the empty init method is enough to trigger that registration,
 * and subclasses report the same namespace through getNamespace.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * This class represents a structure in the DOM/JAXP representation.
 * This class is the parent class to all the XML Encryption Structure
 * classes.
 */
public abstract class XencDOMStructure extends DOMStructure
{
  static {
    // XML Encryption native structures
    String encns  = "http://www.w3.org/2001/04/xmlenc#";
    // Package prefixes: key agreement structures go under keyinfo and OAEP parameters under spec.
    String encpkg = "iaik.xml.crypto.enc.";
    String keypkg = encpkg+"keyinfo.";
    String specpkg= encpkg+"spec.";

    putImplClass( encns, "EncryptedData",     encpkg  + "EncryptedDataImpl");
    putImplClass( encns, "EncryptedKey",      encpkg  + "EncryptedKeyImpl");
    putImplClass( encns, "EncryptionMethod",  encpkg  + "EncryptionMethodImpl");
    putImplClass( encns, "CipherData",        encpkg  + "CipherDataImpl");
    putImplClass( encns, "CipherValue",       encpkg  + "CipherValueImpl");
    putImplClass( encns, "CipherReference",   encpkg  + "CipherReferenceImpl");
    putImplClass( encns, "EncryptionProperties",   encpkg  + "EncryptionPropertiesImpl");
    putImplClass( encns, "EncryptionProperty",   encpkg  + "EncryptionPropertyImpl");

    putImplClass( encns, "EncryptedType",     encpkg  + "EncryptedTypeImpl");
    putImplClass( encns, "DataReference",     encpkg  + "DataReferenceImpl");
    putImplClass( encns, "KeyReference",      encpkg  + "KeyReferenceImpl");
    putImplClass( encns, "DataReference",     encpkg  + "DataReferenceImpl");
    putImplClass( encns, "KeySize",           encpkg  + "KeySizeImpl");
    putImplClass( encns, "ReferenceList",     encpkg  + "ReferenceListImpl");
    putImplClass( encns, "ReferenceType",     encpkg  + "ReferenceTypeImpl");
    putImplClass( encns, "Transforms",        encpkg  + "TransformsImpl");

    putImplClass( encns, "CarriedKeyName",  encpkg  + "CarriedKeyNameImpl");

    putImplClass( encns, "AgreementMethod",   keypkg+"AgreementMethodImpl");
    putImplClass( encns, "KA-Nonce",          keypkg+"KANonceImpl");

    // Both key info elements reuse the XML Signature KeyInfo implementation rather than an
    // encryption-specific class.
    putImplClass( encns, "OriginatorKeyInfo",   "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");
    putImplClass( encns, "RecipientKeyInfo",   "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");

    putImplClass( encns, "OAEPparams",        specpkg+"OAEPParamsImpl");


    // DHKeyValue is registered only when optional class loading is enabled and the Diffie-Hellman
    // key class can be loaded. If loading fails, the exception is swallowed and the element stays
    // unregistered.
    if (XSecProvider.optionalClassLoading()) {
      try{
        XSecProvider.classForName("iaik.security.dh.ESDHPublicKey");

        putImplClass( encns, "DHKeyValue",        keypkg+"DHKeyValueImpl");
      }catch(ClassNotFoundException ex){
      }

    }

  }



  protected XencDOMStructure(){super();}

  protected XencDOMStructure(Node node) throws MarshalException {super(node);}

  public  String getNamespace(){ return "http://www.w3.org/2001/04/xmlenc#";}

  /**
   * Calling this static method forces class initialization, so the static block runs once before
   * any lookups rely on its registrations.
   */
  public static void init(){}
}
