/*
 * Wraps a TransformService chosen by algorithm URI and the "DOM" mechanism, and forwards transform
 * and parameter calls to it. A service is obtained in one of three ways. With a
 * TransformParameterSpec it is initialized at once. With a ready DOM parameter structure it is
 * initialized only in marshal, after those nodes are appended. From a parsed element it is
 * initialized from this structure after unmarshalling. In each case a delegation provider
 * registered with XSecProvider under "TransformService." plus the URI takes precedence over the
 * default provider search.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.TransformServiceImpl;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransformImpl extends DOMStructure implements Transform {

  /**
   * Parsed algorithm URI; its string form is both the delegation key and the name used to look up
   * the service.
   */
  protected URI algorithm_;

  /**
   * Set only by the DOMStructure constructor; when non-null, marshal copies these nodes instead of
   * asking the service to marshal parameters.
   */
  protected javax.xml.crypto.dom.DOMStructure params_;

  /**
   * Every getter, transform and toString call forwards here.
   */
  protected TransformService service_;


  /**
   * These constructors set neither algorithm nor service; callers must set service_ before any
   * forwarding method is used.
   */
  protected TransformImpl() {
  }

  protected TransformImpl(Node node) {
    super(node);
  }

  public TransformImpl(String algorithm, TransformParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
  {
    super();
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }

    try {
      // A URI that cannot be parsed is reported as an unknown algorithm.
      algorithm_ = new URI(algorithm);
    } catch (URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '"+algorithm+"' is " +
                                         "not RFC 2396 compliant.");
    }

    // Replaced by the URI's string form, so the delegation key matches what getAlgorithm returns.
    algorithm = algorithm_.toString();

    // The name of a provider to delegate to, or null to use the normal provider search.
    String provider = XSecProvider.getDelegationProvider("TransformService."+algorithm);

    if (provider != null) {
      try {
        service_ = TransformService.getInstance(algorithm_.toString(),"DOM",provider);
      } catch (NoSuchProviderException e){
        // A configured provider that cannot be found fails the constructor; there is no fallback
        // to the default search.
        throw new NoSuchAlgorithmException("Delegation to provider "+provider+" failed: "+e.getMessage());
      }
    } else {
      service_ = TransformService.getInstance(algorithm_.toString(),"DOM");
    }

    // Parameters are applied immediately, so an invalid spec makes construction fail.
    service_.init(params);
  }

  public TransformImpl(String algorithm, javax.xml.crypto.dom.DOMStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super();
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }

    try {
      algorithm_ = new URI(algorithm);
    } catch (URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '"+algorithm+"' is " +
                                         "not RFC 2396 compliant.");
    }

    algorithm = algorithm_.toString();

    String provider = XSecProvider.getDelegationProvider("TransformService."+algorithm);

    if (provider != null) {
      try {
        service_ = TransformService.getInstance(algorithm_.toString(),"DOM",provider);
      } catch (NoSuchProviderException e) {
        throw new NoSuchAlgorithmException("Delegation to provider "+provider+" failed: "+e.getMessage());
      }
    } else {
      service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
    }
    params_ = params;
    // no service_.init(params) possible here. only at marshal time.
  }


  public TransformImpl(DOMCryptoContext context, Node node)
    throws MarshalException
  {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // unmarshal
    unmarshal(context);
    // Unmarshalling fills algorithm_ from the attribute; without it no service can be chosen.
    if (algorithm_ == null) {
      throw new MarshalException("The Algorithm attribute is missing.");
    }

    try {

      String algorithm = algorithm_.toString();
      // This overload yields the delegation Provider object, or null.
      Provider pr = XSecProvider.getDelegationProvider("TransformService."+algorithm, null);

      if (pr != null) {
        try {
          try {
            service_ = TransformService.getInstance(algorithm_.toString(), "DOM", pr);
          } catch (NoSuchMethodError e) {
            // Reached when the runtime's TransformService lacks the Provider-taking getInstance;
            // the provider is then looked up by its name.
            service_ = TransformService.getInstance(algorithm_.toString(),"DOM", pr.getName());
          }
        } catch(final NoSuchProviderException e) {
          // The NoSuchProviderException is exposed as the cause of a NoSuchAlgorithmException,
          // which the outer catch wraps in a MarshalException.
          throw new NoSuchAlgorithmException()
            {
              public Throwable getCause() { return e; }
            };
        }
      } else {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
      }


      // The service takes its parameters from this already-unmarshalled structure.
      service_.init(this, context);
    } catch (NoSuchAlgorithmException e) {
      throw new MarshalException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new MarshalException(e);
    }
  }

  public String getLocalName() {
    return "Transform";
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return service_.getParameterSpec();
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    return service_.transform(data, context);
  }

  public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
    return service_.transform(data,context,os);
  }

  public String getAlgorithm() {
    return algorithm_.toString();
  }


  public TransformService getTransformService() {
    return service_;
  }


  protected void marshalAttributes(DOMCryptoContext context, Element parent)
      throws MarshalException
  {
    super.marshalAttributes(context, parent);

    Document doc = DOMUtils.getOwnerDocument(parent);

    // Adds an unqualified Algorithm attribute, created in the owner document of the element being
    // filled.
    Attr algAttr = doc.createAttributeNS("", "Algorithm");
    algAttr.setValue(algorithm_.toString());
    parent.setAttributeNodeNS(algAttr);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
                                     DOMCryptoContext context)
      throws MarshalException
  {
    super.unmarshalAttributes(attributes, context);

    // Only an attribute with no namespace matches; if it is absent algorithm_ stays null, and the
    // node constructor rejects that.
    Attr algorithmAttr = (Attr) attributes.getNamedItemNS(null, "Algorithm");
    if (algorithmAttr != null) {
      String algorithmString = algorithmAttr.getValue();
      try {
        algorithm_ = new URI(algorithmString);
      } catch (URIException e) {
        throw new MarshalException("The algorithm URI '"+algorithmString+"' " +
                                   "is not RFC 2396 compliant.");
      }
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException
  {
    // The superclass builds this element first, so getNode() is available for appending
    // parameters.
    super.marshal(context, parent, nextSibling);

    if (params_ == null) {
      service_.marshalParams(this, context);
    } else {
      // append the given parameter nodes and their following siblings
      Node paramElem = params_.getNode();

      Document doc = DOMUtils.getOwnerDocument(parent);

      Node nextParam;
      do {
        // The next sibling is saved before appending, because appendChild moves a same-document
        // node out of its sibling chain. For parameters A then B, B is saved before A moves, so
        // both are appended.
        nextParam = paramElem.getNextSibling();
        if (paramElem.getOwnerDocument() == doc) {
          getNode().appendChild(paramElem);
        } else {
          // Nodes from another document are deep-imported copies, and the originals stay where
          // they were.
          getNode().appendChild(doc.importNode(paramElem, true));
        }
      } while((paramElem = nextParam) != null);

      try {
        // Initialization waits until the parameter nodes sit under this element.
        service_.init(this, context);
      } catch (InvalidAlgorithmParameterException e) {
        throw new MarshalException(e);
      }
    }

    return getNode();
  }

  /**
   * Child nodes are not turned into structures here; parameter content is left to
   * service_.init(this, context) in the node constructor.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException
  {
  }

  protected void clearMarshalling() {
    // The parameter structures of a TransformServiceImpl are cleared before this element itself;
    // another provider's service keeps its parameters under this element, which goes with it.
    if (service_ instanceof TransformServiceImpl) {
      for (Iterator iter = ((TransformServiceImpl) service_).getAlgorithmParameters().iterator(); iter.hasNext();) {
        DOMStructure structure = (DOMStructure) iter.next();
        clearMarshalling(structure);
      }
    }
    super.clearMarshalling();
  }


  /**
   * Needs a non-null service with a provider.
   */
  public String toString() {
    return "TransformService: " + service_.getAlgorithm() + "\n" +
            "MechanismType: " + service_.getMechanismType() +" Provider: " +service_.getProvider().getName()+"\n" +
            service_.getClass().getName();
  }
}
