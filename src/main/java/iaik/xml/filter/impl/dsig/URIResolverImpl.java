package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implementation of URIResolver based on URIDereferencer API. This class wraps
 * a URIDereferencer instance and delegates URI dereferencing to that instance.
 * 
 */
public class URIResolverImpl implements URIResolver
{
  /**
   * The dereferencer instance that takes care of dereferencing.
   */
  private URIDereferencer dereferencer_;

  /**
   * The crypto context used for dereferencing.
   */
  private XMLCryptoContext context_;

  /**
   * The document owning the reference.
   */
  private Document doc_;

  /**
   * A minimal implementation of a DOMURIReference.
   */
  public class URIReferenceImpl implements DOMURIReference
  {
    /**
     * The referenced URI.
     */
    private String uri_;

    /**
     * The URI type.
     */
    private String type_;

    /**
     * The originating node of the URI dereferencer.
     */
    private Node here_;

    /**
     * Constructs an URIReferenceImpl
     * 
     */
    public URIReferenceImpl (String uri, String type, Node here)
    {
      uri_ = uri;
      type_ = type;
      here_ = here;
    }

    /**
     * Returns the referenced URI
     * 
     */
    public String getURI ()
    {
      return uri_;
    }

    /**
     * Returns the URL type.
     * 
     */
    public String getType ()
    {
      return type_;
    }

    /**
     * Returns the originating node of the dereferencer.
     * 
     */
    public Node getHere ()
    {
      return here_;
    }

  }

  /**
   * Constructs a URIResolverImpl
   * 
   * @param dereferencer
   *          the URIDereferencer implementation.
   * @param context
   *          the crypto context to be used by the dereferencer.
   * @param doc
   *          the owning document.
   * @throws NullPointerException
   *           if dereferencer is null.
   */
  public URIResolverImpl (URIDereferencer dereferencer,
                          XMLCryptoContext context,
                          Document doc)
  {
    // Checked here so that a missing dereferencer fails at construction rather than on the first
    // resolve().
    if (dereferencer == null)
      throw new NullPointerException ("Argument 'dereferencer' can not be null");
    dereferencer_ = dereferencer;
    context_ = context;
    doc_ = doc;
  }

  /**
   * Resolve the URI given in href.
   * 
   */
  public Source resolve (String href, String base) throws TransformerException
  {
    // The owning document serves as the here node, and the type is always null. base is ignored,
    // and href is passed as given.
    URIReference reference = new URIReferenceImpl (href, null, doc_);
    Data data;
    try
    {
      data = dereferencer_.dereference (reference, context_);
    }
    catch (URIReferenceException ex)
    {
      // Wrapped so that callers of the URIResolver interface see a TransformerException.
      throw new TransformerException (ex);
    }

    if (data instanceof DOMNodeSetData)
    {
      Iterator nodes = ((DOMNodeSetData) data).iterator ();
      // Only the first node of a node set becomes the Source; any further nodes are dropped.
      if (nodes.hasNext ())
      {
        Node node = (Node) nodes.next ();
        return new DOMSource (node);
      }
      else
      {
        // An empty node set gives a DOMSource without a node rather than an error.
        return new DOMSource ();
      }
    }
    else if (data instanceof OctetStreamData)
    {
      InputStream bytes = ((OctetStreamData) data).getOctetStream ();
      // The stream's URI becomes the system ID, which StreamSource consumers use as the base for
      // relative references.
      String systemID = ((OctetStreamData) data).getURI ();
      return new StreamSource (bytes, systemID);
    }
    else
    {
      // Any other Data type, including a null result, fails here.
      throw new TransformerException ("URIDereferencer " + dereferencer_ +
                                        " returned unsupported type " + data +
                                        ".");
    }
  }
}
