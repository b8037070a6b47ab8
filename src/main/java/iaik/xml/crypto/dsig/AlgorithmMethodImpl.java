/*
 * Keeps an algorithm URI with its parameters in two forms, a parameter spec (spec_) and a provider
 * AlgorithmParameters object (params_), converting between them on demand. A method built in code
 * stores the spec and builds params_ either at once or, under late instantiation, when marshalling
 * or getAlgorithmInstance first needs it. Unmarshalling reads the Algorithm attribute, then
 * canonicalizes any child elements into XML bytes that initialize params_, and clears spec_.
 * Marshalling writes the attribute and appends the XML encoding of params_ as children.
 * getParameterSpec later derives spec_ back from params_ through the subclass's
 * getParameterSpecClass.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AlgorithmMethodImpl extends DOMStructure
  implements AlgorithmMethod {

  /**
   * Set by the constructor or by the Algorithm attribute during unmarshalling; its string form
   * also serves as the JCA algorithm name.
   */
  protected URI algorithm_;
  protected AlgorithmParameterSpec spec_;
  /**
   * Null until built from spec_ or parsed from child elements.
   */
  protected AlgorithmParameters params_;

  protected abstract
  void getAlgorithmInstanceUncaught (XSecProvider.Purpose purpose)
    throws
    NoSuchAlgorithmException;

  protected
  void getParamInstanceUncaught (XSecProvider.Purpose purpose)
    throws
    NoSuchAlgorithmException {
    // Does nothing unless a spec exists and no parameters object has been built yet, so repeated
    // calls are harmless.
    if (spec_ != null && params_ == null) {
      // perform delegation to some other provider
      String algName = algorithm_.toString();
      // check if there is a provider specifically for this algorithm
      Provider provider =
        XSecProvider.getDelegationProvider(
          "AlgorithmParameters."+algName, purpose
        );
      // A delegation provider registered for this purpose takes priority over the default provider
      // lookup.
      if (provider != null) {
        try {
          params_ = AlgorithmParameters.getInstance(
            algName, provider
          );
        } catch (final NoSuchMethodError nsme) {
          // Fallback when the runtime lacks the Provider-object overload: the provider is looked
          // up by its name, which fails if it has since been removed.
          try {
            params_ = AlgorithmParameters.getInstance(
              algName, provider.getName()
            );
          } catch (final NoSuchProviderException nspe) {
            throw new NoSuchAlgorithmException(
              "Signature."+algName+
              " delegation provider not registered, any more."
            ) {
              @Override
              public Throwable getCause () {
                return nspe;
              }
            };
          }
        }
      }
      // Used when there is no delegation provider; throws NoSuchAlgorithmException if no installed
      // provider knows the URI.
      if (params_ == null) {
        params_ = AlgorithmParameters.getInstance(
          algName
        );
      }
      // init parameters
      try {
        // A spec the provider rejects is reported as NoSuchAlgorithmException, with the original
        // error kept as its cause.
        params_.init(spec_);
      } catch (final InvalidParameterSpecException e) {
        throw new NoSuchAlgorithmException() {
          public Throwable getCause () {
            return e;
          }
        };
      }
    }
  }

  protected final
  void getAlgorithmInstance (XSecProvider.Purpose purpose)
    throws
      NoSuchAlgorithmException {
    // Parameters are built first so that the subclass's instantiation can use params_.
    if (params_ == null) {
      getParamInstanceUncaught(purpose);
    }
    getAlgorithmInstanceUncaught(purpose);
  }
  
  /**
   * Creates an <code>AlgorithmMethodImpl</code> with the specified algorithm
   * URI and parameters.
   */
  protected AlgorithmMethodImpl (String algorithm, AlgorithmParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    try {
      // A malformed URI is reported as NoSuchAlgorithmException rather than as a URI error.
      algorithm_ = new URI(algorithm);
    } catch (final URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm +
                                         "' is not RFC 2396 compliant.");
    }
    if (params != null) {
      spec_ = params;
      // With late instantiation off, a bad spec or unknown algorithm fails here at construction;
      // otherwise the failure is deferred until marshal.
      if (!XSecProvider.lateAlgorithmInstantiation()) {
        getParamInstanceUncaught(null);
      }
    }
  }

  /**
   * Creates an <code>AlgorithmMethodImpl</code> for unmarshalling from the
   * specified node.
   */
  protected AlgorithmMethodImpl (Node node) {
    // Leaves all three fields null; subclasses must call unmarshal afterwards to fill them.
    super(node);
  }

  public String getAlgorithm () {
      return algorithm_.toString();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element parent) 
    throws MarshalException {
    super.marshalAttributes(context, parent);
    Document doc = DOMUtils.getOwnerDocument(parent);

    Attr algAttr = doc.createAttributeNS(
      "", "Algorithm"
    );
    algAttr.setValue(algorithm_.toString());
    parent.setAttributeNodeNS(algAttr);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
                                     DOMCryptoContext context)
    throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // Looked up with no namespace, so only an unprefixed Algorithm attribute counts; if it is
    // absent, algorithm_ stays as it was.
    Attr algorithmAttr = (Attr)attributes.getNamedItemNS(null,
        "Algorithm");
    if (algorithmAttr != null) {
      String algorithmString = algorithmAttr.getValue();
      try {
        algorithm_ = new URI(algorithmString);
      } catch (URIException e) {
        throw new MarshalException("The algorithm URI '"+ algorithmString + 
            "' is not RFC 2396 compliant.");
      }
    }
  }



  public Node marshal (DOMCryptoContext context, Node parent,
                       Node nextSibling)
    throws MarshalException {
    super.marshal(context, parent, nextSibling);
    // Covers late instantiation: parameters that were deferred at construction are built now, and
    // any failure becomes a MarshalException.
    if (spec_ != null && params_ == null) {
      try {
        getAlgorithmInstance(null);
      } catch (NoSuchAlgorithmException e) {
        throw new MarshalException(e);
      }
    }

    // marshal parameters, if any...
    if (params_ != null) {
      byte[] bytes;
      try {
        // The provider must support the "XML" encoding format; if it does not, the IOException
        // becomes a MarshalException.
        bytes = params_.getEncoded("XML");
      } catch (IOException e) {
        throw new MarshalException(e);
      }
      InputStream xmlParams = new WrapInputStream(new ByteArrayInputStream(bytes), null);
      Document paramsDoc;
      try {
        paramsDoc = DOMUtils.parse(xmlParams, (String)null, (String)null,
                                   context);
      } catch (ParserConfigurationException e) {
        throw new MarshalException(
          "Failed to marshal algorithm parameter.", e
        );
      } catch (SAXException e) {
        throw new MarshalException(
          "Failed to marshal algorithm parameter.", e
        );
      } catch (IOException e) {
        throw new MarshalException(
          "Failed to marshal algorithm parameter.", e
        );
      }
      // The parsed root is only a wrapper: its children are deep-imported under this node and the
      // root itself is dropped. For example, a root with two child elements yields two new
      // children here, in the same order.
      Element dummy = paramsDoc.getDocumentElement();
      if (dummy != null) {
        Document doc = DOMUtils.getOwnerDocument(parent);

        NodeList children = dummy.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
          final Node n = children.item(i);
          // importNode copies into the target document, which is required because DOM nodes cannot
          // be appended across documents.
          getNode().appendChild(doc.importNode(n, true));
        }
      }
    }

    return getNode();
  }
  
  /**
   * Determines whether a <code>NodeList</code> contains <code>Element</code>s.
   * @param nodes the <code>NodeList</code> to be inspected
   * @return <code>true</code> if the specified <code>NodeList</code> contains
   * <code>Element</code> nodes, <code>false</code> otherwise
   */
  protected boolean containsElements(NodeList nodes) {
    // Text or comment-only content, such as whitespace, counts as no parameters.
    if (nodes == null || nodes.getLength() == 0) return false;
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) return true;
    }
    return false;
  }

  /**
   * Un-marshals the parameter information of this algorithm method.
   * Parameter information is only read if the nodes contain elements.
   * @param nodes the <code>NodeList</code> that contains the parameter
   * information
   * @param context the context to use for navigating the document
   * @throws MarshalException if an error occurs while un-marshalling the
   * parameters of this method
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
    throws MarshalException {
    // With no child elements, params_ and spec_ are left untouched.
    if (!containsElements(nodes)) return;	
    
    try {
      // Only the default providers are searched here; no delegation provider is used.
      params_ = AlgorithmParameters.getInstance(algorithm_.toString());
    } catch (final NoSuchAlgorithmException e) {
      throw new MarshalException(new InvalidAlgorithmParameterException(
        algorithm_.toString()+" does not support algorithm parameter."
      ));
    }
    // set the inherited name spaces
    List dstNSDcl = DOMUtils.distributeNSDeclarations((Element)getNode());

    // build the input data stream from the nodes
    Iterator paramNodes = new SequenceTraverser(Nodes.iterator(nodes), true, true);
    InputStream xmlParams = new CanonInputStream(
      new Canonicalizer(paramNodes, true, false, null)
    );

    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // Reads in 1024-byte chunks until end of stream, so parameter content of any length is
      // collected.
      byte[] b = new byte[1024];
      int l;
      while ((l = xmlParams.read(b)) != -1) buffer.write(b, 0, l);
      params_.init(buffer.toByteArray(), "XML");
    } catch (IOException e) {
      // The distributed namespace declarations are withdrawn on the error path too, so the DOM is
      // restored before the exception leaves.
      DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), dstNSDcl);
      throw new MarshalException(
        new InvalidAlgorithmParameterException(e.getMessage())
      );
    }

    // reset the inherited name spaces
    DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), dstNSDcl);

    // Dropping the spec makes getParameterSpec derive it again from the freshly parsed params_, so
    // the two forms stay consistent.
    if (spec_ != null) spec_ = null;
  }
  
  /**
   * Tells getParameterSpec which spec type to request from params_.
   */
  protected abstract Class getParameterSpecClass();



  public final AlgorithmParameterSpec getParameterSpec () {
    // Converts lazily and caches the result in spec_; returns null when neither form is set.
    if (spec_ == null && params_ != null) {
      try {
        spec_ = params_.getParameterSpec(getParameterSpecClass());
      } catch (final InvalidParameterSpecException e) {
        // A conversion failure is turned into an unchecked exception that keeps the original as
        // its cause.
        throw new RuntimeException(e.getMessage()) {
          private static final long serialVersionUID = -7926576173368465044L;

          @Override
          public Throwable getCause () {
            return e;
          }
        };
      }
    }

    return spec_;
  }

}
