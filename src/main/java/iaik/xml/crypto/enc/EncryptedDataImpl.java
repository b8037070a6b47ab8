/*
 * Encrypts either a byte stream or a run of sibling DOM nodes into an XML EncryptedData element,
 * and decrypts such an element back into its document in place. One constructor reads an existing
 * element and requires it to have cipher data. The other takes the input to encrypt. encrypt turns
 * the plaintext into ciphertext, stores it in cipherData_ and marshals the element.
 * decryptAndReplace reads the cipher data, decrypts and parses it, and swaps the element for the
 * result. Key choice and cipher work go through the inherited selectKey and encryptionMethod_, and
 * the replaced_ flag makes decryptAndReplace work only once per instance.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EncryptedDataImpl extends EncryptedTypeImpl implements EncryptedData {


  /**
   * Set to true only at the end of a successful decryptAndReplace, after which that method refuses
   * to run again.
   */
  private boolean replaced_;

  /**
   * Reads an existing element through the inherited unmarshal and fails with MarshalException when
   * no cipher data was found. The null check on context runs after super(node), so the superclass
   * has already received the node.
   */
  public EncryptedDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    replaced_ = false;
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (cipherData_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Rejects any input other than an octet stream or DOM XML up front, because encrypt has an
   * output path only for these two kinds.
   */
  public EncryptedDataImpl(ToBeEncrypted toBeEncrypted, EncryptionMethodImpl algorithm, KeyInfo keyInfo,
    EncryptionProperties encryptionProperties, String id, CipherReferenceImpl cipherReference) {
    super(toBeEncrypted, algorithm, keyInfo, encryptionProperties, id, cipherReference);
    replaced_ = false;
    if (!(toBeEncrypted instanceof ToBeEncryptedOctetStream) && !(toBeEncrypted instanceof DOMToBeEncryptedXML)) {
      throw new IllegalArgumentException("Argument 'toBeEncrypted' must be of type '" + ToBeEncryptedOctetStream.class.getName() + "' or '" + DOMToBeEncryptedXML.class.getName() + "'.");
    }
  }

  public String getLocalName() {
    return "EncryptedData";
  }

  /**
   * The checks run in order: a DOM context, not yet replaced, still holding a node, that node
   * having a parent, and a Type that is absent, Element or Content. Only after all of them is a
   * key selected and the cipher data read.
   */
  public void decryptAndReplace(XMLDecryptContext context) throws XMLEncryptionException {
    if (!(context instanceof DOMDecryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }
    if (replaced_) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has already been replaced.");
    }
    if (getNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has not yet been marshaled or has already been replaced.");
    }
    if (getNode().getParentNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has no parent node.");
    }
    // A missing Type passes this check. The shape of the replacement is later chosen by whether
    // the parent is the document, not by the Type value.
    if (type_ != null && !"http://www.w3.org/2001/04/xmlenc#Element".equals(type_) && !"http://www.w3.org/2001/04/xmlenc#Content".equals(type_)) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable for EncryptedData of type '" + type_ + "'.");
    }
    Key key = selectKey(context, false);
    InputStream cipherStream = cipherData_.getCipherData(context);
    InputStream plainStream = encryptionMethod_.decrypt(key, cipherStream);
    Node parent = getNode().getParentNode();
    // When the EncryptedData is the document element, the plaintext must parse as a whole
    // document. Otherwise it is content that gets wrapped before parsing.
    boolean parentIsDoc = parent.getNodeType() == Node.DOCUMENT_NODE;
    InputStream replacementStream;
    if (!parentIsDoc) {
      // Content inside an element is wrapped using the parent before parsing. After parsing, the
      // document element's children are taken as the content and the wrapping element itself is
      // dropped.
      replacementStream = new WrapInputStream(plainStream, parent);
    } else {
      replacementStream = plainStream;
    }
    // When a debug stream is configured, a label is written and the replacement stream is teed
    // into it. A failure to write is only logged, and decryption goes on without the tee.
    OutputStream debug = Debug.getOutputStreamFrom(context);
    if (debug != null) {
      try {
        OutputStreamWriter debugWriter = new OutputStreamWriter(debug);
        debugWriter.write("Replacement Stream:");
        debugWriter.flush();
        replacementStream = Debug.inputStream(replacementStream, debug);
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
      }
    }
    Document replacementDoc;
    try {
      replacementDoc = DOMUtils.parse(replacementStream, (String) null, (String) null, context);
    } catch (SAXException e) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " + e.getMessage(), e);
    } catch (IOException e) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " + e.getMessage(), e);
    } catch (ParserConfigurationException e) {
      throw new XMLEncryptionException("Failed to get XML Parser for parsing the decrypted data.", e);
    }
    Element decElem = replacementDoc.getDocumentElement();
    Document doc = getNode().getOwnerDocument();
    Node replacement;
    // If the parent is the document, the parsed root element replaces the EncryptedData. Otherwise
    // each child of the wrapping element is imported in order into a fragment.
    if (parentIsDoc) {
      replacement = doc.importNode(decElem, true);
    } else {
      DocumentFragment content = doc.createDocumentFragment();
      NodeList nl = decElem.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) {
        content.appendChild(doc.importNode(nl.item(i), true));
      }
      replacement = content;
    }
    // Replacing with a DocumentFragment inserts all of its children, in order, where the
    // EncryptedData stood.
    parent.replaceChild(replacement, getNode());
    try {
      // The node is cleared so the object no longer points at a detached element. Any
      // MarshalException from this is ignored.
      setNode(null);
    } catch (MarshalException e) {
    }
    replaced_ = true;
  }

  /**
   * Checks the input, selects a key, builds the ciphertext, and then marshals the EncryptedData.
   * Marshaling either replaces the plaintext nodes or goes under the parent given in the context.
   */
  public void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException {
    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }
    DOMEncryptContext encContext = (DOMEncryptContext)context;
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedData.");
    }
    // For DOM input the node list must not be empty. Element type needs exactly one element node.
    // Any other type needs the first node to have a parent and each node to be the next sibling of
    // the one before it. For example, A,B,C passes, but A,C with B between them fails.
    if (this.tbe_ instanceof DOMToBeEncryptedXML) {
      String type=((DOMToBeEncryptedXML) tbe_).getType();
      NodeList nodeList = ((DOMToBeEncryptedXML)tbe_).getNodeList();
      if (nodeList.getLength() != 0){
    	if ("http://www.w3.org/2001/04/xmlenc#Element".equals(type)){
    		if( nodeList.getLength() != 1 || nodeList.item(0).getNodeType() != Node.ELEMENT_NODE) {
    	      throw new XMLEncryptionException("If EncryptedData is of type 'http://www.w3.org/2001/04/xmlenc#Element' DOMToBeEncrypted must contain a single element node.");
    		}
    	} else{
    		Node nextNode= nodeList.item(0);
    		if (nextNode.getParentNode()==null) {
    	      throw new XMLEncryptionException("DOMToBeEncrypted must not contain an node that has no parent node.");
    		}
    		for (int i=1; i<nodeList.getLength(); i++){
    			//nodes to be encrypted must be siblings
    	    	if (nextNode.getNextSibling()!=nodeList.item(i)) {
    	    	      throw new XMLEncryptionException("DOMToBeEncrypted nodes must be siblings.");
    	    	}
    	        nextNode=nodeList.item(i);
    		}
    	}
      } else {
          throw new XMLEncryptionException("DOMToBeEncrypted must not contain an empty node list.");
      }
    }
    else if(encContext.getParent() == null) {
      throw new MarshalException("If the data to be encrypted is not of type '" + DOMToBeEncryptedXML.class.getName() + "' a parent node for marshaling the EncryptedData must " + "be provided in the DOMEncryptContext.");
    }
    Key key = selectKey(context, true);
    if (tbe_ instanceof DOMToBeEncryptedXML) {
      InputStream plainStream;
      ByteArrayOutputStream cipherBytes = new ByteArrayOutputStream();
      DOMToBeEncryptedXML domTBE = (DOMToBeEncryptedXML) tbe_;
      NodeList nodes = domTBE.getNodeList();
      // Parent and following sibling are captured before anything is removed, so the EncryptedData
      // can later be put exactly where the nodes were.
      Node parent=nodes.item(0).getParentNode();
      Node nextSibling=nodes.item(nodes.getLength()-1).getNextSibling();
      // Without a canonicalization method the nodes are serialized directly
      CanonicalizationMethod cm = domTBE.getCanonicalizationMethod();
      // The serializer writes into an encrypting stream whose ciphertext collects in cipherBytes.
      // Closing it finishes that stream before cipherBytes is read.
      if (cm == null) {
        OutputStream cipherStream = encryptionMethod_.encrypt(key, cipherBytes);
        Serializer serializer = new Serializer(domTBE.getNodeList(), cipherStream);
        try {
          serializer.serialize();
          cipherStream.close();
        } catch (IOException e) {
          throw new XMLEncryptionException("Failed to serialize to-be encrypted data. " + e.getMessage(), e);
        }
      } else {
        // Must C14N, include used namespace declarations from ancestors of 
        // subtree
        Element dstNSElem = parent.getNodeType()==Node.DOCUMENT_NODE ? ((Document)parent).getDocumentElement():(Element)parent;
        List dstNSDcl = DOMUtils.distributeNSDeclarations(dstNSElem);
        Iterator expandedNodes = new SequenceTraverser(Nodes.iterator(nodes), true, true);
        Data canon;
        try {
          canon = cm.transform(new DOMNodeSetData(expandedNodes), context);
        } catch (TransformException e) {
          DOMUtils.withdrawDistributedNSDeclarations(dstNSElem, dstNSDcl);
          throw new XMLEncryptionException("Failed to canonicalize plain text, " + e.getMessage(), e);
        }
        // The cast expects canonicalization to return octet-stream data.
        plainStream = ((OctetStreamData)canon).getOctetStream();
        try{
          // Only a value of type OutputStream under this property turns on the debug tee of the
          // canonical plaintext.
          Object propDebug = context.getProperty("iaik.xml.crypto.debug.OutputStream");
          OutputStream debugStream = ((propDebug instanceof OutputStream) ? (OutputStream)propDebug : null);
          if (debugStream != null) {
            plainStream = Debug.inputStream(plainStream, debugStream);
          }
          // Here encryption yields an InputStream of ciphertext, which is drained into cipherBytes
          // in chunks of 1024 bytes.
          InputStream cipherStream = encryptionMethod_.encrypt(key, plainStream);
          byte [] buf= new byte[1024];
          int count= 0;
          while((count=cipherStream.read(buf))!= -1) {
            cipherBytes.write(buf, 0, count);
          }
          cipherBytes.flush();
        } catch (XMLEncryptionException e) {
          DOMUtils.withdrawDistributedNSDeclarations(dstNSElem, dstNSDcl);
          throw e;
        } catch (IOException e) {
          DOMUtils.withdrawDistributedNSDeclarations(dstNSElem, dstNSDcl);
          throw new XMLEncryptionException("Failed to encrypt. " + e.getMessage(), e);
        }
        DOMUtils.withdrawDistributedNSDeclarations(dstNSElem, dstNSDcl);
      }
      // The ciphertext is stored before marshaling so that the emitted element contains it.
      cipherData_.setCipherText(cipherBytes.toByteArray());
      // Without a context parent the EncryptedData replaces the plaintext nodes. With one, the
      // original nodes stay where they are.
      if (encContext.getParent() == null) {
        // the EncryptedData replace the serialized to-be encrypted data
        // A NodeList may be live, so the nodes are copied first. Removing them while indexing the
        // list could skip entries.
        List tbr=new ArrayList();
        for (int i=0; i<nodes.getLength();i++)
        	tbr.add(nodes.item(i));
       	Iterator tbrs=tbr.iterator();
       	while (tbrs.hasNext()){     		
       		Node n = (Node)tbrs.next();
    		parent.removeChild(n);
    	}
        // It is inserted before the saved sibling. That sibling is null when the last encrypted
        // node was the parent's last child.
        marshal(encContext, parent, nextSibling);
      } else {
        // if there is given a new parent for the EncryptedData, it is inserted
        // further, the to-be encrypted data nodes remain at their place
        marshal(encContext, encContext.getParent(), encContext.getNextSibling());
      }
    } else if (tbe_ instanceof ToBeEncryptedOctetStream) {
      // Octet input is read from its stream and encrypted in the same way as canonical XML, with
      // 1024-byte reads.
      InputStream plainStream = ((ToBeEncryptedOctetStream)tbe_).getInputStream();
      InputStream cipherStream = encryptionMethod_.encrypt(key, plainStream);
      ByteArrayOutputStream cipherBytes = new ByteArrayOutputStream();
      try {
        byte [] buf= new byte[1024];
        int count= 0;
        while((count=cipherStream.read(buf))!= -1) {
          cipherBytes.write(buf, 0, count);
        }
        cipherBytes.flush();
      } catch (IOException e) {
        String errormessage = "Failed to encrypt. ";        
        // When the algorithm identifier contains no colon, the error message adds a hint that it
        // may not be a URI. For example, a bare "aes128-cbc" triggers the hint.
        if (encryptionMethod_ != null) {
          // hopefully this is a URI (just to provide a useful error message)
          if (encryptionMethod_.getAlgorithm().indexOf(":") == -1) {
            errormessage  = errormessage + "XSECT WARNING: " + 
               encryptionMethod_.getAlgorithm() + 
               " may not be a valid URI. (e.g. " + "http://www.w3.org/2001/04/xmlenc#aes128-cbc" +  " would be a valid identifier)";            
          }
        }        
        throw new XMLEncryptionException(errormessage + " " + e.getMessage(), e);
      }
      cipherData_.setCipherText(cipherBytes.toByteArray());
      if (encContext.getParent() != null) {
        // Unlike the XML case, no next sibling is passed, and the context's next sibling is not
        // used here.
        marshal(encContext, encContext.getParent(), null);
      }
    } else {
      throw new XMLEncryptionException("Failed to encrypt. ToBeEncrypted type '" + tbe_ + "' is not supported by EncryptedData.");
    }
  }

}
