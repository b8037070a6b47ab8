/*
 * Implements the enveloped-signature transform. It finds the Signature element that contains this
 * transform's own element, passes the input nodes through SubtreeSieve with that element, and
 * returns the result as a DOM node set. Octet input is first parsed into nodes by the base class.
 * The transform takes no parameters, so the setters reject any spec or parameter element and the
 * getters report none. It relies on init(XMLStructure, ...) or marshalParams having set
 * transformNode_.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SubtreeSieve;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * Transform service provider for enveloped signatures.
 */
public class EnvelopedSignatureTransformService extends TransformServiceImpl
{

  /* (non-Javadoc)
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec '" +
          params.getClass().getName() + "' not supported by Transform " + this.getAlgorithm() + ".");
    }
  }
  
  /* (non-Javadoc)
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.util.List)
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException
  {
    if (params.size() > 0) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters '" +
          params.get(0) + "' not supported by Transform " + this.getAlgorithm() + ".");
    }
  }

  /**
   * Returns a list of XMLStructures specifying the algorithm parameters, if any, 
   * specified to the Transform.
   */
  public List getAlgorithmParameters() {
    return Collections.EMPTY_LIST;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.spec.TransformParameterSpec#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec()
  {
    return null;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data data, XMLCryptoContext xmlCryptoContext)
      throws TransformException {
    
    Iterator nodes;
    if (data instanceof OctetStreamData) {
      nodes = parse((OctetStreamData) data, xmlCryptoContext);
    } else if (data instanceof NodeSetData) {
      nodes = ((NodeSetData) data).iterator();
    } else {
      throw new ClassCastException("The data type is not compatible with this " +
          this.getClass().getName() + ".");
    }
    
    // Walks up from the Transform element through its ancestors to the nearest node in the XML
    // Signature namespace with local name Signature. Both the namespace and the local name must
    // match, so a prefixed ds:Signature is found while an unqualified Signature element is not.
    Node signatureNode = transformNode_;
    while (signatureNode != null) {
      if ("http://www.w3.org/2000/09/xmldsig#".equals(signatureNode.getNamespaceURI()) && "Signature".equals(signatureNode.getLocalName())) {
        break;
      }
      signatureNode = signatureNode.getParentNode();
    }
    // Reached when no ancestor matches, or when transformNode_ was never set, as for an instance
    // initialised only with a TransformParameterSpec.
    if (signatureNode == null) {
      throw new TransformException("Cannot find enveloped signature node.");
    }
    
    nodes = new SubtreeSieve(nodes, signatureNode);
    return new DOMNodeSetData(nodes);
  }

}
