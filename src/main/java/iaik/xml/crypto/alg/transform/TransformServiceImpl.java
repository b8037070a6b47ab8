/*
 * Provides the shared plumbing for the transform services. The two init forms route parameters to
 * the subclass's setParameterSpec overloads, and marshalParams writes the subclass's parameter
 * objects back under the Transform element. Helpers parse octet input into an iterator over a DOM
 * and copy transform output to a stream. transformNode_ ties the XML paths together: it is set by
 * init(XMLStructure, ...) and marshalParams and read by subclasses during transform.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Base class for Transform service providers.
 */
public abstract class TransformServiceImpl extends TransformService {
	
	/**
	 * The DOM node of the Transform element this service belongs to; it stays null until the
	 * XML-based init or marshalParams runs.
	 */
	protected Node transformNode_;
	
  /**
   * Initializes the Transform with the the parameters of the specified 
   * TransformParameterSpec.
   */
  protected abstract void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException;

  /**
   * Receives the element children of the Transform element, each wrapped as a DOM structure by
   * init; an empty list means the element had no parameter elements.
   */
  protected abstract void setParameterSpec(List params) throws InvalidAlgorithmParameterException;
  
  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.Transform#getAlgorithmParameters()
   */
  public abstract List getAlgorithmParameters();

	
	public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException
  {
    // Subclasses may cast the spec to the type they expect; a mismatched type then surfaces as
    // ClassCastException, which is converted here into the checked exception that callers of init
    // handle.
    try {
    	setParameterSpec(params);
    } catch (ClassCastException cce) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '" +
          params.getClass().getName() + "' not supported by Transform " + this.getAlgorithm() + 
          " (" + this.getClass().getName() + ").");
    }
  }

	/**
	 * @see TransformService#init(XMLStructure, XMLCryptoContext)
	 */
	public void init(XMLStructure parent, XMLCryptoContext context)
			throws InvalidAlgorithmParameterException {
    // Both the standard javax DOMStructure and the library's own DOMStructure are accepted as the
    // parent; anything else fails with ClassCastException rather than the declared exception.
    if (parent instanceof DOMStructure) {
    	transformNode_ = ((DOMStructure) parent).getNode();
    } else if (parent instanceof iaik.xml.crypto.dom.DOMStructure) {
    	transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
    } else {
      throw new ClassCastException("The parent type is not compatible" +
          " with this Transform (" + this.getClass().getName() + ").");
    }
    // A missing context is replaced so that the DOM structure factory below always receives one.
    if (context == null) {
    	context = new DOMCryptoContext();
    }
    List params = new ArrayList();
    try {
			// Only element children become parameters; text, whitespace and comment nodes between
			// them are skipped, so a Transform holding two XPath elements with indentation yields
			// a list of two.
			Node child = transformNode_.getFirstChild();
			while (child != null){
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					params.add(iaik.xml.crypto.dom.DOMStructure.getInstance(child,
							(javax.xml.crypto.dom.DOMCryptoContext) context));
				}	
				child = child.getNextSibling();
			}
		} catch (MarshalException e){
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
    
    try {
      setParameterSpec(params);                     // this may throw ClassCastException
    } catch (ClassCastException cce) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameter '" +
          params.getClass().getName() + "' not supported by Transform " + this.getAlgorithm() + 
          " (" + this.getClass().getName() + ").");
    }
	}

	/**
	 * @see TransformService#marshalParams(XMLStructure, XMLCryptoContext)
	 */
	public void marshalParams(XMLStructure parent, XMLCryptoContext context)
			throws MarshalException {
    if (parent instanceof DOMStructure) {
    	transformNode_ = ((DOMStructure) parent).getNode();
    } else if (parent instanceof iaik.xml.crypto.dom.DOMStructure) {
    	transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
    } else {
      throw new ClassCastException("The parent type is not compatible with this " +
          this.getClass().getName() + ".");
    }
    if (context == null) {
    	context = new DOMCryptoContext();
    }
    // Each parameter returned by the subclass must be an AlgorithmParameterImpl. It is given the
    // parent structure and marshalled as a child of transformNode_, which is why the Transform
    // element is resolved first.
    for (Iterator it = getAlgorithmParameters().iterator(); it.hasNext();) {
    	AlgorithmParameterImpl param = (AlgorithmParameterImpl) it.next();
    	param.setParentStructure((iaik.xml.crypto.dom.DOMStructure) parent);
    	param.marshal((javax.xml.crypto.dom.DOMCryptoContext) context, transformNode_, null);
    }
	}

  /**
   * Applies the transform to the specified Data object. Octet stream output
   * is written to the given stream and <code>null</code> is returned; other
   * output is returned as is.
   */
  public Data transform(Data data, XMLCryptoContext xc, OutputStream os) throws TransformException {
    // Only octet output is streamed: it is copied in 1024-byte chunks until read returns -1, and
    // null is returned to show that the result went to os. Node-set output is returned unchanged,
    // and nothing is written to os.
    Data output = transform(data, xc);
    if (output instanceof OctetStreamData) {
      InputStream is = ((OctetStreamData) output).getOctetStream();
      try {
        byte[] b = new byte[1024];
        int l;
        while ((l = is.read(b)) != -1) {
          os.write(b, 0, l);
        }
      } catch (IOException e) {
        throw new TransformException(e);
      }
      output = null;
    }
    return output;
  }


	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.Transform#isFeatureSupported(java.lang.String)
	 */
	public boolean isFeatureSupported(String feature) {
		return false;
	}
	
  protected Iterator parse(OctetStreamData octetStreamData) throws TransformException {
    return parse(octetStreamData, null);
  }

  protected Iterator parse(OctetStreamData octetStreamData, XMLCryptoContext xc) throws TransformException {
    Document doc;
    try {
      // The octet stream's URI is passed to the parser, and parser-configuration, I/O and SAX
      // failures are all wrapped as TransformException.
      doc = DOMUtils.parse(octetStreamData.getOctetStream(), octetStreamData.getURI(), (String) null, xc);
    } catch (ParserConfigurationException e) {
      throw new TransformException(e);
    } catch (IOException e) {
      throw new TransformException(e);
    } catch (SAXException e) {
      throw new TransformException(e);
    }
    //Distribute namespace declarations
    DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    // The returned Traverser walks the parsed document, so subclasses handle parsed octet input
    // the same way as a node set handed to them.
    return new Traverser(doc, true, true);
  }

  /**
   * Copies a stylesheet to octets for the JDK's XSLT transform: XSLTC takes a DOM source whose node is a
   * Document only, and the stylesheet is an element of the signature's document.
   */
  static Source octets(TransformerFactory factory, Source stylesheet) throws TransformerConfigurationException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // newTransformer with no stylesheet is the JAXP identity transform, so this only serialises
      // the stylesheet node to bytes. A failure is rethrown as a configuration error to match the
      // method's checked exception.
      factory.newTransformer().transform(stylesheet, new StreamResult(out));
    } catch (TransformerException e) {
      throw new TransformerConfigurationException(e);
    }
    return new StreamSource(new ByteArrayInputStream(out.toByteArray()));
  }
}
