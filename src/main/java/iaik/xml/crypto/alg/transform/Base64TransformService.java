/*
 * Decodes base64 content as a signature transform: octet-stream input is wrapped in a decoding
 * stream that keeps the input's URI and MIME type. For node-set input, the values of its text
 * nodes are turned into ASCII bytes, joined in iteration order and decoded as one stream. The
 * transform takes no parameters, so both setParameterSpec overloads reject anything but null or an
 * empty list, and the getters report none.
 */
package iaik.xml.crypto.alg.transform;

import iaik.utils.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * Base64 decoding transform service provider.
 */
public class Base64TransformService extends TransformServiceImpl
{

	protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException 
	{
    if (params != null) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '" +
          params.getClass().getName() + "' not supported by " + this.getClass().getName() + ".");
    }
	}

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException
  {
    if (params.size() != 0) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '" +
          params.getClass().getName() + "' not supported by " + this.getClass().getName() + ".");
    }
  }
	
  /**
   * Returns a list of XMLStructures specifying the algorithm parameters, if any, 
   * specified to the Transform.
   */
  public List getAlgorithmParameters() {
    return new ArrayList();
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.spec.TransformParameterSpec#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec()
  {
    return null;
  }

  public Data transform(Data data, XMLCryptoContext xc)
      throws TransformException {
    
    // Any Data that is neither an OctetStreamData nor a NodeSetData fails with ClassCastException
    // at the cast in the else branch.
    if (data instanceof OctetStreamData) {
      OctetStreamData osd = (OctetStreamData) data;
      return new OctetStreamData(new Base64InputStream(osd.getOctetStream(), true), osd.getURI(), osd.getMimeType());
    } else {
      //NodeSetData input. 
      Iterator nodes = ((NodeSetData) data).iterator();
      Vector is = new Vector();
      try {
        // Nodes other than text nodes, such as elements, attributes and comments, add nothing;
        // with no text nodes the sequence holds no streams and the decoder reads an empty input.
        while (nodes.hasNext()) {
          Node node = (Node) nodes.next();
          if (node.getNodeType() == Node.TEXT_NODE) {
            String value = node.getNodeValue();
            if (value != null) {
              is.add(new ByteArrayInputStream(value.getBytes("ASCII")));
            }
          }
        }
      } catch (UnsupportedEncodingException e) {
        throw new TransformException(e);
      }
      // SequenceInputStream reads each text node's bytes to their end before moving to the next,
      // so base64 split over text nodes "SGVs" and "bG8=" reaches the decoder as the single string
      // "SGVsbG8=".
      SequenceInputStream base64Stream = new SequenceInputStream(is.elements());
      //Just takes every text node and concatenates them.
      return new OctetStreamData(new Base64InputStream(base64Stream, true));
    }
    
  }
}
