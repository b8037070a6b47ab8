package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Contains the RetrievalMethod element implementation. 
 * 
 * @see javax.xml.crypto.dsig.keyinfo.RetrievalMethod
 *  
 */
public class RetrievalMethodImpl extends ReferenceType implements RetrievalMethod {

    /**
     * URI of reference to the "raw X.509 certificate".
     */
    public static final String TYPE_RAW_X509_CERTIFICATE = "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";

    /**
     * URI of all references of type EncryptedKey
     */
    public static final String TYPE_ENCRYPTEDKEY_ = "http://www.w3.org/2001/04/xmlenc#EncryptedKey";
    
    /**
     * Constructs a new RetrievalMethodImpl from an existing XML Signature structure ('node' parameter).
     * 
     * @param context javax.xml.crypto.dom.DOMCryptoContext An XML signature context.
     * @param node org.w3c.dom.Node An XML node.
     */
    public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        // Parses an existing RetrievalMethod element. The context must not be null, and a URI must
        // be present after unmarshalling.
        super(node);

        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }

        unmarshal(context);

        if (uri_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    /**
     * Constructs a new RetrievalMethodImpl from the passed parameters. 
     * 
     * @param uri java.lang.String The URI of RetrievalMethod element.
     * @param type java.lang.String The type of RetrievalMethod element. 
     * @param transforms java.util.List A list of transforms that are attached to RetrievalMethod element.
     */
    public RetrievalMethodImpl(String uri, String type, List transforms) {
        super(uri, transforms, type, null);

        // The null check follows the super call because Java requires that call first, so the base
        // constructor already receives the null uri.
        if (uri == null) {
            throw new NullPointerException("The argument 'uri' must not be null.");
        }
    }
    
    /**
     * @see javax.xml.crypto.XMLStructure#getLocalName()
     */
    public String getLocalName() {
        return "RetrievalMethod";
    }
    
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    /**
     * @see javax.xml.crypto.dsig.keyinfo.RetrievalMethod#dereference(javax.xml.crypto.XMLCryptoContext)
     * <p>
     * 	<b>Important:</b> If the Reference's URI is empty or it is a same-document reference, then the
     * 	namespace declarations of the document element are distributed before dereferencing.
     * </p>
     * <p>
     * 	If the dereferenced data is an octet stream, it is read completely, the distributed namespace
     * 	declarations are withdrawn and the octets are returned as new OctetStreamData. Otherwise only the
     * 	FIRST node of type element will be returned in a DOMNodeSetData.
     * </p>
     */
    public Data dereference(XMLCryptoContext context)
            throws URIReferenceException {
        List dstNSDcl = null;
        Element dstNSElm = null;

        // Namespace declarations are distributed only for an empty or same-document URI, and only
        // when this object is backed by a DOM node. dstNSDcl stays null otherwise, and that
        // selects the plain return at the end.
        if ((uri_.isEmpty() || uri_.isReference()) && getNode() != null) {
            dstNSElm = getNode().getOwnerDocument().getDocumentElement();
            dstNSDcl = DOMUtils.distributeNSDeclarations(dstNSElm);
        }

        Data data;
        try {
            data = super.dereference(context);
        } catch (TransformException e) {
            if (dstNSDcl != null) {
                DOMUtils.withdrawDistributedNSDeclarations(dstNSElm, dstNSDcl);
            }
            throw new URIReferenceException(e.getMessage(), e);
        }
        
        if (dstNSDcl != null) {
            if (data instanceof OctetStreamData) {
                OctetStreamData osd = (OctetStreamData) data;
                // The whole stream is buffered before the declarations are withdrawn, so the bytes
                // are produced while the document still carries them. The returned data wraps the
                // buffered copy with the original URI and MIME type.
                try {
                    InputStream is = osd.getOctetStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while((len=is.read(buf)) != -1) {
                        output.write(buf, 0, len);
                    }
                    DOMUtils.withdrawDistributedNSDeclarations(dstNSElm, dstNSDcl);
                    return new OctetStreamData(new ByteArrayInputStream(output.toByteArray()),
                            osd.getURI(), osd.getMimeType());
                } catch (IOException e) {
                    // Declarations are withdrawn on a read failure as well, so the document is
                    // restored before the exception propagates.
                    DOMUtils.withdrawDistributedNSDeclarations(dstNSElm, dstNSDcl);
                    throw new URIReferenceException(e.getMessage(), e);
                }
            } else {
                Node node = null;
                // Any result that is not an octet stream is treated as a DOMNodeSetData. Only its
                // first element node is kept; text, comment and other nodes are passed over.
                Iterator nodes = ((DOMNodeSetData)data).iterator();
                while(nodes.hasNext() && node == null) {
                    Node n = (Node)nodes.next();
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        node = n;
                    }
                }
                if (node != null) {
                	return new DOMNodeSetData(Collections.nCopies(1, node).iterator());
                }
                // Reached when the node set holds no element node at all, including when it is
                // empty.
                throw new URIReferenceException("Failed to dereferencing an XML element from this RetrievalMethod.");
            }
        } else {
            // Results of other URIs are returned exactly as the base class produced them.
            return data;
        }
    }
}
