/*
 * Provider-specific KeyInfoFactory. Each creation method constructs the matching implementation
 * class of this package. The shorter overloads forward to the longer ones, filling the missing
 * arguments with null. PGPData is not supported by any overload, and no feature is reported as
 * supported. unmarshalKeyInfo accepts DOM structures only. It dispatches on the node through
 * DOMStructure.getInstance with a fresh context and rejects any result that is not a KeyInfoImpl.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory
{
  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyInfo(java.util.List)
   */
  public KeyInfo newKeyInfo(List content)
  {
    // A null id means that KeyInfoImpl.marshalIDAttribute produces no Id attribute.
    return newKeyInfo(content, null);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyInfo(java.util.List, java.lang.String)
   */
  public KeyInfo newKeyInfo(List content, String id)
  {
    return new KeyInfoImpl(content, id);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyName(java.lang.String)
   */
  public KeyName newKeyName(String name)
  {
    return new KeyNameImpl(name);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyValue(java.security.PublicKey)
   */
  public KeyValue newKeyValue(PublicKey key) throws KeyException
  {
    // KeyValueImpl chooses the element type from the key class. It throws KeyException for a key
    // type it does not recognise.
    return new KeyValueImpl(key);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newPGPData(byte[])
   */
  public PGPData newPGPData(byte[] keyId)
  {
    // Every PGPData overload ends in the three-argument version, which always throws.
    return newPGPData(keyId, null, null);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newPGPData(byte[], java.util.List)
   */
  public PGPData newPGPData(byte[] keyPacket, List other)
  {
    return newPGPData(null, keyPacket, other);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newPGPData(byte[], byte[], java.util.List)
   */
  public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other)
  {
    // The failure is an unchecked RuntimeException, so callers get no checked exception to handle.
    throw new RuntimeException("PGPData is not supported.");
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newRetrievalMethod(java.lang.String)
   */
  public RetrievalMethod newRetrievalMethod(String uri)
  {
    return newRetrievalMethod(uri, null, null);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newRetrievalMethod(java.lang.String, java.lang.String, java.util.List)
   */
  public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms)
  {
    return new RetrievalMethodImpl(uri, type, transforms);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newX509Data(java.util.List)
   */
  public X509Data newX509Data(List content)
  {
    return new X509DataImpl(content);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newX509IssuerSerial(java.lang.String, java.math.BigInteger)
   */
  public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber)
  {
    return new X509IssuerSerialImpl(issuerName, serialNumber);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#isFeatureSupported(java.lang.String)
   */
  public boolean isFeatureSupported(String feature)
  {
    // Returns false for every feature name.
    return false;
  }

  public URIDereferencer getURIDereferencer()
  {
    // The cast requires this factory to have been obtained from an XSecProvider.
    return ((XSecProvider) getProvider()).getURIDereferencer();
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#unmarshalKeyInfo(javax.xml.crypto.XMLStructure)
   */
  public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException
  {
    if (!(xmlStructure instanceof DOMStructure)) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");    
    }
    
    Node node = ((DOMStructure) xmlStructure).getNode();
    // A new context is created on each call, so nothing from an earlier call carries over.
    DOMCryptoContext context = new iaik.xml.crypto.dom.DOMCryptoContext();
    try {
      // A node that maps to some other structure type fails this cast and is reported as an
      // invalid KeyInfo.
      return (KeyInfoImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(node, context);
    } catch (ClassCastException ex) {
      throw new MarshalException("Node specified in context is not a valid KeyInfo element.");
    }
  }
}
