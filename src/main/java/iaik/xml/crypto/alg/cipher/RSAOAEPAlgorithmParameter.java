/*
 * Holds RSA-OAEP encryption parameters, a digest method and an optional OAEPparams value, for the
 * AlgorithmParameters framework. They arrive either from an RSAOAEPParameterSpec or from XML bytes
 * that are parsed and unmarshalled into the same two fields. They leave either as a new
 * RSAOAEPParameterSpec or as serialized XML elements. Either field may stay null: reading a spec
 * fills in SHA-1 for a missing digest, while encoding simply leaves out what is missing.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.enc.spec.OAEPParamsImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RSAOAEPAlgorithmParameter extends AlgorithmParametersSpi {

  protected DigestMethodImpl digestMethod_;
  protected OAEPParamsImpl oaepParams_;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (paramSpec instanceof RSAOAEPParameterSpec) {
      // The spec's digest method must be a DigestMethodImpl or this cast throws
      // ClassCastException, and a null OAEPParams value creates no OAEPParamsImpl.
      digestMethod_ = (DigestMethodImpl) ((RSAOAEPParameterSpec) paramSpec).getDigestMethod();
      byte[] oaepParams = ((RSAOAEPParameterSpec) paramSpec).getOAEPParams();
      if (oaepParams != null)
        oaepParams_ = new OAEPParamsImpl(oaepParams);
    }
    else {
      throw new InvalidParameterSpecException(RSAOAEPParameterSpec.class.getName() + " expected.");
    }
  }

  protected void engineInit(byte[] params) throws IOException {
    InputStream xmlParams = new WrapInputStream(new ByteArrayInputStream(params), null);
    Document paramsDoc;
    try {
      paramsDoc = DOMUtils.parse(xmlParams, (String) null, (String) null, (XMLCryptoContext) null);
    } catch (ParserConfigurationException e) {
      throw new IOException("Failed to parse RSAOAEP parameter. " + e.getMessage());
    } catch (SAXException e) {
      throw new IOException("Failed to parse RSAOAEP parameter. " + e.getMessage());
    } catch (IOException e) {
      throw new IOException("Failed to parse RSAOAEP parameter. " + e.getMessage());
    }
    try {
      DOMCryptoContext context = new DOMCryptoContext();
      // Elements are found by namespace and local name anywhere in the parsed document, and a
      // field is filled only when exactly one match exists, so zero or two DigestMethod elements
      // leave digestMethod_ as it was.
      NodeList dmElems = paramsDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
      if (dmElems.getLength() == 1) {
        digestMethod_ = (DigestMethodImpl) DOMStructure.getInstance(dmElems.item(0), context);
      }
      NodeList oaElems = paramsDoc.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "OAEPparams");
      if (oaElems.getLength() == 1) {
        oaepParams_ = (OAEPParamsImpl) DOMStructure.getInstance(oaElems.item(0), context);
      }
    } catch (MarshalException e) {
      throw new IOException("Failed to unmarshal RSAOAEP parameters. " + e.getMessage());
    }
  }

  /**
   * Only the format name XML is accepted, compared case-insensitively, so "xml" works and "ASN.1"
   * throws IOException.
   */
  protected void engineInit(byte[] params, String format) throws IOException {
    if ("XML".equalsIgnoreCase(format))
      engineInit(params);
    else
      throw new IOException("Encoding format '" + format + "' is not supported.");
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    // Accepts RSAOAEPParameterSpec or any supertype of it, such as EncryptionMethodParameterSpec.
    // Every other requested class gets InvalidParameterSpecException.
    if (paramSpec.isAssignableFrom(RSAOAEPParameterSpec.class)) {
      DigestMethod dm = null;
      try {
        // With no stored digest method the spec reports SHA-1, so parameters built from OAEPparams
        // alone still yield a complete RSAOAEPParameterSpec.
        dm = digestMethod_ != null ? digestMethod_ : new DigestMethodImpl("http://www.w3.org/2000/09/xmldsig#sha1", null);
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidParameterSpecException(e.getMessage());
      } catch (InvalidAlgorithmParameterException e) {
        throw new InvalidParameterSpecException(e.getMessage());
      }
      if (oaepParams_ == null)
        return new RSAOAEPParameterSpec(dm);
      else
        return new RSAOAEPParameterSpec(dm, oaepParams_.getParams());
    }
    else {
      throw new InvalidParameterSpecException();
    }
  }

  protected byte[] engineGetEncoded() throws IOException {
    // With neither field set there is nothing to encode, and null is returned instead of an empty
    // array.
    if (digestMethod_ == null && oaepParams_ == null)
      return null;

    try {
      Document doc = DOMUtils.newDocument(Boolean.TRUE, null, null);
      DOMCryptoContext context = new DOMCryptoContext();
      // The placeholder element is only passed as the parent for marshalling; just the node each
      // marshal call returns is serialized, not the placeholder.
      Element dummy = doc.createElementNS("", "Dummy");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer trans = tf.newTransformer();
      // No XML declaration is written because up to two fragments go into the same stream,
      // OAEPparams first and then DigestMethod, with no enclosing root element.
      trans.setOutputProperty("omit-xml-declaration", "yes");
      if (oaepParams_ != null) {
        Node node = oaepParams_.marshal(context, dummy, null);
        trans.transform(new DOMSource(node), new StreamResult(bos));
      }
      if (digestMethod_ != null) {
        Node node = digestMethod_.marshal(context, dummy, null);
        trans.transform(new DOMSource(node), new StreamResult(bos));
      }
      return bos.toByteArray();
    } catch (Exception e) {
      throw new IOException("Failed to marshal RSAOAEP parameters." + e.getMessage());
    }
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    if ("XML".equalsIgnoreCase(format))
      return engineGetEncoded();
    else
      throw new IOException("Encoding format '" + format + "' is not supported.");
  }

  protected String engineToString() {
    // Returns the default Object string of class name and hash code, not a description of the
    // parameter values.
    return super.toString();
  }

}
