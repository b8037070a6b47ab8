package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Base class for retrieving keys from KeyInfo and implementing several
 * extension points.
 */
public class IndependentKeySelectorImpl extends KeySelector {

  /**
   * The reason why {@link #select(KeyInfo, Purpose, AlgorithmMethod, XMLCryptoContext)}
   * returned <code>null</code>.
   */
  protected String failReason_;

  /**
   * Retrieves KeyInfo hints from KeyInfo for further processing.
   */
  public static class KeyInfoHints implements KeyInfo {

    /** Type value for raw encoded X.509 certificate. */
    private static final String TYPE_RAW_X509_CERTIFICATE = "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";

    /** EncryptedKey element found directly in KeyInfo. */
    protected EncryptedKey encryptedKey_ = null;
    /** AgreementMethod element found directly in KeyInfo. */
    protected AgreementMethod agreementMethod_ = null;
    /** KeyValue element found directly in KeyInfo. */
    protected KeyValue keyValue_ = null;
    /** KeyName element found directly in KeyInfo. */
    protected KeyName keyName_ = null;
    /** X509Data element found directly or dereferenced from RetrievalMethod in KeyInfo. */
    protected List x509Data_ = new ArrayList();
    /** Raw X509 certificate dereferenced from RetrievalMethod if RetrievalMethod's type is <i>http://www.w3.org/2000/09/xmldsig#rawX509Certificate</i>. */
    protected X509Certificate rawCert_ = null;

    /** The wrapped KeyInfo. */
    private KeyInfo keyInfo_;

    /** URIs of the RetrievalMethods being dereferenced, outermost first. */
    private List retrievalMethodURIs_ = new ArrayList();

    /**
     * Wraps <code>keyInfo</code> and creates KeyInfo hints for further
     * processing.
     * 
     * @param keyInfo The wrapped KeyInfo. If <code>null</code> the object is in an invalid state.
     * @param context The context used to invoke <code>getURIDereferencer</code> on.
     * @throws KeySelectorException If retrieval of the KeyInfo hints fails for any reason.
     * @see KeyInfo
     * @see XMLCryptoContext
     */
    public KeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context) throws KeySelectorException {
      if (keyInfo == null)
        return;

      // keyInfo_ must be set before the loop below, because getContent() delegates to it. With a
      // null keyInfo the hints stay empty, and every delegating KeyInfo method of this wrapper
      // depends on keyInfo_ being set.
      keyInfo_ = keyInfo;

      for (Iterator contentsIter = getContent().iterator(); contentsIter.hasNext();)
        collectKeyInfo((XMLStructure)contentsIter.next(), context);
    }

    /**
     * Returns the KeyName contained in KeyInfo.
     * 
     * @return Returns the KeyName contained in KeyInfo.
     */
    protected KeyName getKeyName() {
      return keyName_;
    }

    /**
     * Collects usable information from structure and remembers it. Structure
     * might be RetrievalMethod, which will be dereferenced and again
     * handed to this method.
     *
     * @param structure The {@link XMLStructure} to collect hints from.
     * @param context The context used to invoke <code>getURIDereferencer</code> on.
     * @throws KeySelectorException If retrieval of the KeyInfo hint fails for any reason.
     * @see XMLCryptoContext
     * @see #dereferenceRetrievalMethod(RetrievalMethod, XMLCryptoContext)
     */
    protected void collectKeyInfo(XMLStructure structure, XMLCryptoContext context) throws KeySelectorException {
      // Single-valued hints are overwritten, so the last occurrence wins. X509Data entries
      // accumulate, and structures of any other type are ignored.
      if (structure instanceof EncryptedKey)
        encryptedKey_ = (EncryptedKey)structure;
      else if (structure instanceof AgreementMethod)
        agreementMethod_ = (AgreementMethod)structure;
      else if (structure instanceof KeyValue)
        keyValue_ = (KeyValue)structure;
      else if (structure instanceof KeyName)
        keyName_ = (KeyName)structure;
      else if (structure instanceof X509Data)
        x509Data_.add(structure);
      else if (structure instanceof RetrievalMethod)
        dereferenceRetrievalMethod((RetrievalMethod)structure, context);
    }

    /**
     * Dereferences RetrievalMethod and collects any hints obtained. Throws a
     * {@link KeySelectorException} if dereferencing fails.
     * 
     * @param retrievalMethod The {@link RetrievalMethod} to dereference and collect hints from.
     * @param context The context used to invoke <code>getURIDereferencer</code> on.
     * @throws KeySelectorException If dereferencing fails for any reason.
     * @see XMLCryptoContext
     */
    protected void dereferenceRetrievalMethod(RetrievalMethod retrievalMethod, XMLCryptoContext context) throws KeySelectorException {
      // A raw certificate RetrievalMethod must dereference to an octet stream parsed as one X.509
      // certificate. A second such RetrievalMethod replaces rawCert_.
      if (TYPE_RAW_X509_CERTIFICATE.equals(retrievalMethod.getType())) {
        Data dereferencedData;
        try {
          dereferencedData = retrievalMethod.dereference(context);
        } catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to get certificate from RetrievalMethod, " + e.getMessage(), e);
        }
        if (!(dereferencedData instanceof OctetStreamData)) 
          throw new KeySelectorException("The RetrievalMethod is of Type='" + TYPE_RAW_X509_CERTIFICATE + "'. Therefore, the dereferenced data must be a valid certificate.");
        InputStream certStream = ((OctetStreamData)dereferencedData).getOctetStream();
        try {
          CertificateFactory fac = CertificateFactory.getInstance("X.509");
          rawCert_ = (X509Certificate)fac.generateCertificate(certStream);
        } catch (CertificateException e) {
          throw new KeySelectorException("The RetrievalMethod is of Type='" + TYPE_RAW_X509_CERTIFICATE + "'. Therefore, the dereferenced data must be a valid certificate. " + e.getMessage(), e);
        }
      } else {
        // A URI that is still being dereferenced further out means the RetrievalMethods refer to
        // each other, which would never end.
        if (retrievalMethodURIs_.contains(retrievalMethod.getURI()))
          throw new KeySelectorException("RetrievalMethods refer to each other through URI \"" + retrievalMethod.getURI() + "\".");
        
        Data data;
        try {
          data = retrievalMethod.dereference(context);
        } catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
        }
        Document doc;
        if (data instanceof NodeSetData) {
          Element element = null;
          // Only the first element node of the node-set is used; text and other nodes, and any
          // later elements, are skipped.
          for (Iterator it = ((NodeSetData)data).iterator(); it.hasNext() && element == null;) {
            Node node = (Node)it.next();
            if (node.getNodeType() == Node.ELEMENT_NODE)
              element = (Element)node;
          }
          if (element == null)
            throw new KeySelectorException("Dereferencing RetrievalMethod did not return an XML element.");
          try {
            doc = DOMUtils.newDocument(new Boolean(true), null, null);
          } catch (ParserConfigurationException e) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
          }
          
          // The imported copy is wrapped in a fresh KeyInfo element of the signature namespace, so
          // that it can be unmarshalled as KeyInfo content below.
          Node kie = doc.createElementNS(XMLSignature.XMLNS, "KeyInfo");
          doc.appendChild(kie);
          
          kie.appendChild(doc.importNode(element, true));
        } else {
          try {
            // Any dereferenced Data that is not a node-set is treated as an octet stream and
            // parsed as an XML document.
            OctetStreamData osd = (OctetStreamData)data;
            doc = DOMUtils.parse(osd.getOctetStream(), osd.getURI(), (String)null, context);
          } catch (SAXException e) {
            throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + e.getMessage(), e);
          } catch (IOException e) {
            throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + e.getMessage(), e);
          } catch (ParserConfigurationException e) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
          }
          Node kie = doc.createElementNS(XMLSignature.XMLNS, "KeyInfo");
          Element element = doc.getDocumentElement();
          // Replaces the parsed document element with the new KeyInfo element, then moves the
          // parsed element inside it. The result is a document rooted at a KeyInfo in the
          // signature namespace, the same shape as in the node-set branch.
          doc.replaceChild(kie, element);
          kie.appendChild(element);
         
        }
        KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
        KeyInfo ki;
        try {
          ki = kif.unmarshalKeyInfo(new DOMStructure(doc.getDocumentElement()));
        } catch (MarshalException e) {
          throw new KeySelectorException("Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod." + e.getMessage(), e);
        }
        // Only the first child of the synthesized KeyInfo is collected. It is handed back to
        // collectKeyInfo, so a nested RetrievalMethod is dereferenced in turn.
        List kis = ki.getContent();
        if (kis.isEmpty())
          throw new KeySelectorException("Dereferencing RetrievalMethod did not return an KeyInfo element.");
        
        retrievalMethodURIs_.add(retrievalMethod.getURI());
        collectKeyInfo((XMLStructure)kis.get(0), context);
        retrievalMethodURIs_.remove(retrievalMethodURIs_.size() - 1);
      }
    }

    /*
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#getContent()
     */
    public List getContent() {
      return keyInfo_.getContent();
    }

    /*
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#getId()
     */
    public String getId() {
      return keyInfo_.getId();
    }

    /*
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#isFeatureSupported(java.lang.String)
     */
    public boolean isFeatureSupported(String feature) {
      return keyInfo_.isFeatureSupported(feature);
    }

    /*
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#marshal(javax.xml.crypto.XMLStructure, javax.xml.crypto.XMLCryptoContext)
     */
    public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
      keyInfo_.marshal(parent, context);
    }
  }



  /**
   * {@link X509KeySelectorResult} to hold X.509 certificates and CRLs that have been
   * found along with the selected key.
   */
  public static class X509KeySelectorResultImpl implements X509KeySelectorResult {

    /** The public key found. */
    protected Key key_;
    /** The list of X509Certificates found (may be empty). */
    protected List certificates_;
    /** The list of X509CRLs found (may be empty). */
    protected List crls_;

    /**
     * Create the instance.
     * 
     * @param key The public key found.
     * @param certificates The list of X509Certificates found (may be empty).
     * @param crls The list of X509CRLs found (may be empty).
     */
    public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
      key_ = key;
      certificates_ = certificates;
      crls_ = crls;
    }

    /*
     * @see X509KeySelectorResult#getCertificates()
     */
    public List getCertificates() {
      // A null list is reported as empty. Otherwise a read-only view of the list passed in is
      // returned, so later changes to that list show through.
      return certificates_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(certificates_);
    }

    /*
     * @see X509KeySelectorResult#getCRLs()
     */
    public List getCRLs() {
      return crls_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(crls_);
    }

    /*
     * @see javax.xml.crypto.KeySelectorResult#getKey()
     */
    public Key getKey() {
      return key_;
    }
  }

  /**
   * {@link KeySelectorResult} to hold a selected {@link Key Key} object.
   */
  public static class KeySelectorResultImpl implements KeySelectorResult {

    protected Key key_;

    /**
     * Create an instance without key. The key has to be set using
     * {@link #setKey(Key)} before used.
     */
    public KeySelectorResultImpl() {
    }
    
    /**
     * Create the instance
     * @param key The key to be returned by {@link #getKey()}.
     */
    public KeySelectorResultImpl(Key key) {
      key_ = key;
    }
    
    public Key getKey() {
      return key_;
    }

    public void setKey(Key key) {
      key_ = key;
    }
    
  }
  
  /*
   * @see javax.xml.crypto.KeySelector#select(KeyInfo, javax.xml.crypto.KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)
   */
  public final KeySelectorResult select(KeyInfo keyInfo, javax.xml.crypto.KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
    
    // Candidates are gathered in a fixed order: hints, EncryptedKey, AgreementMethod, KeyValue,
    // X509Data, raw certificate, and the fallback last. The base select(KeyInfoHints,
    // KeySelectorResult[]) returns the first entry, so an earlier source always wins over a later
    // one.
    List keySelectorResults = new ArrayList();
    
    KeyInfoHints keyInfoHints = newKeyInfoHints(keyInfo, context);

    KeySelectorResult result;
    
    result = select(keyInfoHints, purpose, method, context);
    if (result != null)
      keySelectorResults.add(result);    

    // A KeyFactory for the method's algorithm is only used as a test of whether the algorithm is
    // asymmetric. A failed lookup just leaves kfac null.
    KeyFactory kfac = null;
    if (method != null) {
      String keyAlg = method.getAlgorithm();
      if (keyAlg != null) {        
        try {
          kfac = KeyFactory.getInstance(keyAlg);
        } catch (NoSuchAlgorithmException e) {  }
      }
    }
    
    // EncryptedKey and AgreementMethod are only evaluated if no KeyFactory
    // is available for the method's algorithm, i.e. it does not denote an
    // asymmetric key algorithm.
    if (kfac == null) {
      if (keyInfoHints.encryptedKey_ != null) {
        result = select(keyInfoHints.encryptedKey_, purpose, method, context);
        if (result != null)
          keySelectorResults.add(result);
      }
      
      if (keyInfoHints.agreementMethod_ != null) {
        result = select(keyInfoHints.agreementMethod_, purpose, method, context);
        if (result != null)
          keySelectorResults.add(result);
      }
    }
  
    if (keyInfoHints.keyValue_ != null) {
      result = select(keyInfoHints.keyValue_, purpose, method, context);
      if (result != null)
        keySelectorResults.add(result);
    }
    
    if (!keyInfoHints.x509Data_.isEmpty()) {
      result = null;
      // Stops at the first X509Data element that yields a result. Later X509Data elements are not
      // examined.
      for (Iterator it = keyInfoHints.x509Data_.iterator(); it.hasNext() && result == null;) {
        result = select((X509Data)it.next(), purpose, method, context);
        if (result != null)
          keySelectorResults.add(result);
      }
    }
    
    if (keyInfoHints.rawCert_ != null) {
      result = select(keyInfoHints.rawCert_, purpose, method, context);
      if (result != null)
        keySelectorResults.add(result);
    }

    // The fallback result is added even if it is null. This guarantees the array passed on below
    // has at least one entry.
    if (keySelectorResults.isEmpty()) {
      keySelectorResults.add(select(purpose, method, context));
    }
    
    return select(keyInfoHints, (KeySelectorResult[])keySelectorResults.toArray(new KeySelectorResult[keySelectorResults.size()]));
  }

  /**
   * Collects hints for this KeySelector. Override this method in derived class
   * to add more hints to the result or even return a subclass of KeyInfoHints.
   * 
   * @param keyInfo The {@link KeyInfo} to build hints on.
   * @param context The context used for retrieval of the KeyInfo.
   * @return A {@link KeyInfoHints} object describing hints to locating the appropriate {@link Key}.
   * @throws KeySelectorException If retrieval of the hints fails for any reason.
   */
  protected KeyInfoHints newKeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context) throws KeySelectorException {
    return new KeyInfoHints(keyInfo, context);
  }

  /**
   * Determines if a key can be selected based on the contents of <code>hints</code>.
   * Parameters <code>purpose</code>, <code>method</code> and <code>context</code>
   * are the ones as passed into {@link #select(KeyInfo, javax.xml.crypto.KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)}.
   * <p>
   * Override this method to add further selection criteria.
   * <p>
   * Base implementation always returns <code>null</code>.
   * 
   * @param hints The hints on the KeyInfo element.
   * @param purpose The {@link Purpose} of the exchanged key.
   * @param method The algorithm method this {@link Key} will be used for.
   * @param context The context used for retrieval of the KeyInfo.
   * @return Returns either a {@link KeySelectorResult} containing the selected {@link Key Key} 
   *         object or <code>null</code> if no selection could be made or it is not yet clear if 
   *         a {@link Key} object can be selected from <code>hints</code> for the given <code>method</code>.
   * @throws KeySelectorException If selection fails for any reason.
   */
  protected KeySelectorResult select(KeyInfoHints hints, Purpose purpose, AlgorithmMethod method,
      XMLCryptoContext context) throws KeySelectorException {

    // Hook for subclasses. The base implementation contributes no result, so the other sources
    // decide.
    return null;
  }
  
  /**
   * Determines if a key can be selected based on the contents of <code>encryptedKey</code>.
   * Parameters <code>purpose</code>, <code>method</code> and <code>context</code>
   * are the ones as passed into {@link #select(KeyInfo, javax.xml.crypto.KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)}.
   * <p>
   * Override this method to add further selection criteria.
   * <p>
   * Base implementation tries selecting the appropriate key contained in <code>encryptedKey</code>
   * using the supplied <code>context</code>. The key is symmetric and thus weeded out if another
   * algorithm is queried.
   * 
   * @param encryptedKey The data on the EncryptedKey element.
   * @param purpose The {@link Purpose} of the exchanged key.
   * @param method The algorithm method the returned {@link Key} will be used for.
   * @param context The context used for retrieval of the KeyInfo.
   * @return Returns either a {@link KeySelectorResult} containing the selected {@link Key Key} 
   *         object or <code>null</code> if no selection could be made or it is not yet clear if 
   *         a {@link Key} object can be selected from <code>hints</code> for the given <code>method</code>.
   * @throws KeySelectorException If selection fails for any reason.
   */
  protected KeySelectorResult select(EncryptedKey encryptedKey, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {    
    
    // The EncryptedKey is decrypted using the context's own key selector. The structure must be a
    // DOMStructure, because its node is taken as the element to decrypt.
    KeySelector keySelector = context.getKeySelector();
    Element encKeyElement = (Element)((DOMStructure)encryptedKey).getNode();
    DOMDecryptContext decryptContext = new DOMDecryptContext(keySelector, encKeyElement);
    Key key;
    try {
      // The key is unwrapped for the algorithm of method. Any XMLEncryptionException surfaces as a
      // KeySelectorException instead of a null result.
      key = encryptedKey.decryptKey(decryptContext, method);
    } catch (XMLEncryptionException e) {
      throw new KeySelectorException("Failed to decrypt EncryptedKey. " + e.getMessage(), e);
    }

    return new KeySelectorResultImpl(key);
  }

  /**
   * Determines if a key can be selected based on the contents of <code>agreementMethod</code>.
   * Parameters <code>purpose</code>, <code>method</code> and <code>context</code>
   * are the ones as passed into {@link #select(KeyInfo, javax.xml.crypto.KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)}.
   * <p>
   * Override this method to add further selection criteria.
   * <p>
   * Base implementation always returns <code>null</code>.
   * 
   * @param agreementMethod The data on the AgreementMethod element.
   * @param purpose The {@link Purpose} of the exchanged key.
   * @param method The algorithm method this {@link Key} will be used for.
   * @param context The context used for retrieval of the KeyInfo.
   * @return Returns either a {@link KeySelectorResult} containing the selected {@link Key Key} 
   *         object or <code>null</code> if no selection could be made or it is not yet clear if 
   *         a {@link Key} object can be selected from <code>hints</code> for the given <code>method</code>.
   * @throws KeySelectorException If selection fails for any reason.
   */
  protected KeySelectorResult select(AgreementMethod agreementMethod, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    // Hook for subclasses. The base implementation ignores AgreementMethod.
    return null;
  }
  
  /**
   * Determines if a key can be selected based on the contents of <code>x509Data</code>.
   * Parameters <code>purpose</code>, <code>method</code> and <code>context</code>
   * are the ones as passed into {@link #select(KeyInfo, javax.xml.crypto.KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)}.
   * <p>
   * Override this method to add further selection criteria.
   * <p>
   * Base implementation converts the ordered array of certificates contained in
   * <code>x509Data</code> by using {@link #convertCertificateChain(java.security.cert.Certificate[])
   * convertCertificateChain}. A key will only be returned from the first certificate 
   * for which all of the following apply:
   * <ul>
   * <li>It is of an algorithm that matches the <code>method</code>'s algorithm (as obtained from
   * {@link javax.xml.crypto.AlgorithmMethod#getAlgorithm AlgorithmMethod.getAlgorithm()}).
   * It is returned as a {@link PublicKey} from {@link Certificate#getPublicKey() Certificate.getPublicKey()}.
   * <li>Its {@code SubjectDN} (as obtained   from {@link X509Certificate#getSubjectDN()} matches the {@code X509SubjectName} contained in <code>x509Data</code>
   * if any.
   * <li>Its {@code IssuerDN} and its serial number match the respective elements of the {@code X509IssuerSerial}
   * contained in <code>x509Data</code> if any.
   * <li>All certificates examined in the array <code>x509Data</code> have the same public key.  
   * </ul>
   * 
   * @param x509Data The data on the X509Data element.
   * @param purpose The {@link Purpose} of the exchanged key.
   * @param method The algorithm method this {@link Key} will be used for.
   * @param context The context used for retrieval of the KeyInfo.
   * @return Returns either a {@link KeySelectorResult} containing the selected {@link Key Key} 
   *         object or <code>null</code> if no selection could be made or it is not yet clear if 
   *         a {@link Key} object can be selected from <code>hints</code> for the given <code>method</code>.
   * @throws KeySelectorException If selection fails for any reason.
   */
  protected KeySelectorResult select(X509Data x509Data, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    // A null purpose is accepted here, whereas the KeyValue and certificate variants return null
    // for it. Any other purpose than VERIFY or ENCRYPT only sets failReason_ and ends in null.
    if (purpose != null && purpose != Purpose.VERIFY && purpose != Purpose.ENCRYPT) {
      failReason_ = "This KeySelector only supports " + Purpose.VERIFY + " and " + Purpose.ENCRYPT + ".";
    } else if (x509Data != null) {
    
      List certificates = new ArrayList();
      List crls = new ArrayList();
      X509IssuerSerial issuerSerial = null;
      String x509SubjectName = null;
      byte[] ski = null;
      // Certificates and CRLs accumulate. For subject name, SKI bytes and issuer/serial, the last
      // occurrence wins.
      for (Iterator xd = x509Data.getContent().iterator(); xd.hasNext();) {
        Object element = xd.next(); 
        
        if (element instanceof X509Certificate) {
          certificates.add(element);
        } else if (element instanceof X509CRL) {
          crls.add(element);
        } else if (element instanceof String) {
          x509SubjectName = (String)element;
        } else if (element instanceof byte[]) {
          ski = (byte[])element;
        } else if (element instanceof X509IssuerSerial) {
          issuerSerial = (X509IssuerSerial)element;
        }
      }
      
      if (!certificates.isEmpty()) {
        // The list is refilled with the converted certificates in their original order. The
        // returned result exposes this converted list.
        X509Certificate[] rawCertificates = new X509Certificate[certificates.size()];
        certificates.toArray(rawCertificates);
        certificates.clear();
        
        try {
          X509Certificate[] iaikCertificates = convertCertificateChain(rawCertificates);
          certificates.addAll(Arrays.asList(iaikCertificates)); 
        } catch (Exception ex) {
          // Only exceptions whose class name contains "CertificateException" are absorbed into
          // failReason_; any other exception is wrapped in a KeySelectorException. When absorbed,
          // the list was already cleared above, so the loop below sees no certificates and this
          // reason stays.
          if (ex.getClass().getName().indexOf("CertificateException") == -1)
            throw new KeySelectorException(ex);
          failReason_ = "Error parsing certificate(s) in KeyInfo.";           
        }
        
        PublicKey oldPublicKey = null;
        for (Iterator iter = certificates.iterator(); iter.hasNext();) {
          boolean hit = false;
          X509Certificate cert = (X509Certificate)iter.next();
          PublicKey publicKey = cert.getPublicKey();

          // Resets the reason for each certificate, so only the outcome for the certificate being
          // examined is reported.
          failReason_ = "";
          try {
            // translateKey is used purely as a compatibility test: a key the factory for the
            // method's algorithm cannot handle is rejected. The untranslated publicKey is what
            // gets returned. The method must be non-null here, because its algorithm is read
            // without a guard.
            KeyFactory kfac = KeyFactory.getInstance(method.getAlgorithm());
            kfac.translateKey(publicKey);
            hit = true;
            // a certificate with a public key differing from the previous one is rejected
            if ((oldPublicKey != null) && (!publicKey.equals(oldPublicKey))) {
              failReason_ = "Two different certificates in KeyInfo neither belong to the same chain, nor contain the same public key.";
              return null;
            }
            oldPublicKey = publicKey;
          } catch (NoSuchAlgorithmException e) {
            failReason_ = "Public key in certificate does not match signature method \"" + method.getAlgorithm() + "\".";
            return null;
          } catch (InvalidKeyException e) {
            failReason_ = "Invalid key for signature method \"" + method.getAlgorithm() + "\".";
            return null;
          }

          if (x509SubjectName != null) {
            try {
              hit &= matchSubjectDN(cert, x509SubjectName);
              if (!hit) {
                failReason_ = "KeyInfo X509SubjectName does not match SubjectDN of KeyInfo X509Certificate.";
                return null;
              }
            } catch (Exception ex) {
              // A name parser exception is recorded in failReason_, and checking continues with
              // hit unchanged. Any other exception is wrapped in a KeySelectorException.
              if (ex.getClass().getName().indexOf("RFC2253NameParserException") == -1)
                throw new KeySelectorException(ex);                                   
              failReason_ = "Error parsing SubjectDN of certificate in KeyInfo.";           
            }
          }

          if (issuerSerial != null) {
            try {
              boolean issuerHit = true;
              // An issuer mismatch does not return at once. The serial number is checked first so
              // that both reasons can be reported together. If both mismatch, failReason_ becomes
              // the issuer text (which ends in a space) followed by the serial text. If only the
              // serial mismatches, failReason_ is still "" from the per-certificate reset, so just
              // the serial text remains.
              issuerHit &= matchIssuerDN(cert, issuerSerial);
              if (!issuerHit)
                failReason_ = "KeyInfo X509IssuerName does not match IssuerDN of KeyInfo X509Certificate. ";
              hit &= issuerHit;

              boolean serialHit = true;
              serialHit &= matchIssuerSN(cert, issuerSerial);
              if (!serialHit) {
                failReason_ = failReason_ + "KeyInfo X509SerialNumber does not match serial number of KeyInfo X509Certificate.";
                return null;
              }
              
              if (!hit) {
                return null;
              }
            } catch (Exception ex) {
              if (ex.getClass().getName().indexOf("RFC2253NameParserException") == -1)
                throw new KeySelectorException(ex);                                   
              failReason_ = "Error parsing IssuerDN of certificate in KeyInfo.";           
            }
          }

          // On success the reason is cleared, so getFailReason() returns null after a successful
          // X509Data selection.
          if (hit) {
            failReason_ = null;
            return new X509KeySelectorResultImpl(publicKey, certificates, crls);
          }
        }
      } else {        
        // Reached when X509Data carries only names, SKIs, CRLs or issuer/serial entries, but no
        // certificate.
        failReason_ = "No certificate included in X509Data.";
      }
    } else {
      failReason_ = "No X509Data included in KeyInfo.";
    }
 
    return null;
  }

  /**
   * Converts an array of {@link java.security.cert.Certificate java.security.cert.Certificate} objects
   * into an array of {@link X509Certificate} objects.
   * @param certs The array of certificates to be converted.
   * @return An array of {@link X509Certificate} objects representing <code>certs</code>.  
   * @throws KeySelectorException  If the conversion fails for any reason.
   */
  public static X509Certificate[] convertCertificateChain(Certificate[] certs) throws KeySelectorException {
    // A null input yields null rather than an empty array.
    if (certs == null) {
      return null;
    }
    X509Certificate[] ret = new X509Certificate[certs.length];
    for (int i=0; i<certs.length; ++i) {
      // Certificates that are already of the provider class are passed through unchanged. Others
      // are rebuilt from their encoding through the byte[] constructor, or passed through
      // unchanged when the provider class is unavailable.
      if (iaikCertificateClass != null && iaikCertificateClass.isInstance(certs[i])) {
        ret[i] = (X509Certificate)certs[i];
      } else if (iaikCertificateConstructor != null) {  
        try {
          ret[i] = (X509Certificate)iaikCertificateConstructor.newInstance(new Object[]{certs[i].getEncoded()});
        } catch (Exception e) {
          throw new KeySelectorException(e);                
        }
      } else {
        ret[i] = (X509Certificate)certs[i];
      }
    }
    return ret;
  }
  
  /**
   * Determines if the <code>issuerSerial</code> matches the serial number
   * of <code>cert</code>.
   * 
   * @param cert The certificate used for comparison.
   * @param issuerSerial The {@link X509IssuerSerial} to be compared.
   * @return <code>true</code> if the <code>SerialNumber</code> matches.
   */
  protected boolean matchIssuerSN(X509Certificate cert, X509IssuerSerial issuerSerial) {
    // Compares the serial numbers as BigInteger values, so only an exact numeric match counts.
    return issuerSerial.getSerialNumber().equals(cert.getSerialNumber());
  }

  /**
   * Determines if the <code>x509SubjectName</code> matches the subject name of
   * <code>cert</code>.
   * 
   * @param cert The certificate used for comparison.
   * @param x509SubjectName The subject name to be compared.
   * @return <code>true</code> if both the subject names match.
   */
  protected static boolean matchSubjectDN(X509Certificate cert, String x509SubjectName) {
    return MatchDistinguishedName.equals(cert.getSubjectDN(), x509SubjectName);
  }
    
  /**
   * Determines if the <code>issuerSerial</code> matches the issuer
   * name of <code>cert</code>.
   * 
   * @param cert The certificate used for comparison.
   * @param issuerSerial The {@link X509IssuerSerial} to be compared.
   * @return <code>true</code> if the issuer names match.
   * @throws KeySelectorException If the matching fails for any reason.
   */
  protected static boolean matchIssuerDN(X509Certificate cert, X509IssuerSerial issuerSerial) throws KeySelectorException {
    return MatchDistinguishedName.equals(cert.getIssuerDN(), issuerSerial.getIssuerName());
  }
  
  /**
   * Determines if a key can be selected based on the contents of <code>keyValue</code>.
   * Parameters <code>purpose</code>, <code>method</code> and <code>context</code>
   * are the ones as passed into {@link #select(KeyInfo, javax.xml.crypto.KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)}.
   * <p>
   * Override this method to add further selection criteria.
   * <p>
   * Base implementation tries to obtain a {@link PublicKey} from <code>keyValue</code> using
   * {@link KeyValue#getPublicKey()} and then returns this key if its algorithm matches <code>method</code>'s
   * algorithm (as obtained from
   * {@link javax.xml.crypto.AlgorithmMethod#getAlgorithm AlgorithmMethod.getAlgorithm()}).
   * Otherwise <code>null</code> is returned.
   * 
   * @param keyValue The data on the KeyValue element.
   * @param purpose The {@link Purpose} of the exchanged key.
   * @param method The algorithm method this {@link Key} will be used for.
   * @param context The context used for retrieval of the KeyInfo.
   * @return Returns either a {@link KeySelectorResult} containing the selected {@link Key Key} 
   *         object or <code>null</code> if no selection could be made or it is not yet clear if 
   *         a {@link Key} object can be selected from <code>hints</code> for the given <code>method</code>.
   * @throws KeySelectorException If selection fails for any reason.
   */
  protected KeySelectorResult select(KeyValue keyValue, Purpose purpose, AlgorithmMethod method,
      XMLCryptoContext context) throws KeySelectorException {
    // A null purpose or any purpose other than VERIFY or ENCRYPT gives null here without setting
    // failReason_.
    if (keyValue == null || !(purpose == Purpose.VERIFY || purpose == Purpose.ENCRYPT)) {
      return null;
    }
    
    PublicKey publicKey;
    try {
      publicKey = keyValue.getPublicKey();
    } catch (KeyException e) {
      throw new KeySelectorException("Failed to get public key from KeyValue. " + e.getMessage(), e);
    }
    
    try {
      // Returns the translated key, not the original one. Both an unknown algorithm and an
      // incompatible key quietly yield null.
      KeyFactory keyFactory = KeyFactory.getInstance(method.getAlgorithm());
      Key key = keyFactory.translateKey(publicKey);

      return new KeySelectorResultImpl(key);
    } catch (InvalidKeyException e) {
    } catch (NoSuchAlgorithmException e) {
    }
    
    return null;
  }
  
  /**
   * Determines if a key can be selected based on the contents of <code>cert</code>.
   * Parameters <code>purpose</code>, <code>method</code> and <code>context</code>
   * are the ones as passed into {@link #select(KeyInfo, javax.xml.crypto.KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)}.
   * <p>
   * Override this method to add further selection criteria.
   * <p>
   * Base implementation tries to obtain a {@link PublicKey} out of the X509Certificate <code>cert</code>
   * using {@link X509Certificate#getPublicKey()} and then returns this key if its algorithm matches 
   * <code>method</code>'s algorithm (as obtained from
   * {@link javax.xml.crypto.AlgorithmMethod#getAlgorithm AlgorithmMethod.getAlgorithm()}).
   * Otherwise <code>null</code> is returned.
   * 
   * @param cert The {@link X509Certificate} of the exchanged key.
   * @param purpose The {@link Purpose} of the exchanged key.
   * @param method The algorithm method this {@link Key} will be used for.
   * @param context The context used for retrieval of the KeyInfo.
   * @return Returns either a {@link KeySelectorResult} containing the selected {@link Key Key} 
   *         object or <code>null</code> if no selection could be made or it is not yet clear if 
   *         a {@link Key} object can be selected from <code>hints</code> for the given <code>method</code>.
   * @throws KeySelectorException If selection fails for any reason.
   */
  protected KeySelectorResult select(X509Certificate cert, Purpose purpose, AlgorithmMethod method,
      XMLCryptoContext context) throws KeySelectorException {
    if (!(purpose == Purpose.VERIFY || purpose == Purpose.ENCRYPT)) {
      return null;
    }
    
    if (cert != null) {
      PublicKey publicKey;
      try {
        // The certificate's key is accepted only if the factory for the method's algorithm can
        // translate it. Failures return null without a reason.
        KeyFactory keyFactory = KeyFactory.getInstance(method.getAlgorithm());
        publicKey = (PublicKey)keyFactory.translateKey(cert.getPublicKey());
      } catch (InvalidKeyException e) {
        return null;
      } catch (NoSuchAlgorithmException e) {
        return null;
      }

      // The certificate list is an immutable single-element list. The CRL list is null, which
      // getCRLs() reports as empty.
      return new X509KeySelectorResultImpl(publicKey, Collections.nCopies(1, cert), null);
    }
    
    return null;
  }
  
  /**
   * Called to determine which results are returned by select(). Make decisions about the relative importance
   * and validity of keys found in KeyInfo and return one of them here.
   * <p>
   * Base implementation returns results[0], i.e. the first entry, or <code>null</code> if
   * <code>results</code> is empty.
   * 
   * @param hints Hints to KeyInfo contents found after last call to select().
   * @param results Array of {@link KeySelectorResult}s from the previous calls to select(KeyInfo,
   *          Purpose, AlgorithmMethod, XMLCryptoContext). Entries may be <code>null</code>.
   * @return Returns one of results or <code>null</code>.
   */
  protected KeySelectorResult select(KeyInfoHints hints, KeySelectorResult[] results) {
    // When called from the final select, results is never empty, because the fallback entry is
    // always added when nothing else was found.
    if (results.length == 0) {
      return null;
    }      

    return results[0];
  }
  
  /**
   * Called when no key could be selected by any of the above methods. This gives overriding methods a
   * chance to declare the select() result "green" by returning a KeySelectorResult (or to further try
   * to obtain a valid key, no matter from where).
   * <p>
   * Base implementation returns <i>null</i>.
   * 
   * @param purpose The {@link Purpose} of the exchanged key.
   * @param method The algorithm method this {@link Key} will be used for.
   * @param context The context used for retrieval of the KeyInfo.
   * @return Returns either a {@link KeySelectorResult} containing the selected {@link Key Key} 
   *         object or <code>null</code> if no selection could be made.
   * @throws KeySelectorException If selection fails for any reason.
   */
  protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
      
    // Hook for subclasses. A null return here ends up as the single null entry passed on to the
    // final select.
    return null;    
  }

  /**
   * Returns the reason why {@link #select(KeyInfo, Purpose, AlgorithmMethod, XMLCryptoContext)}
   * failed to return a key.
   *  
   * @return the reason why {@link #select(KeyInfo, Purpose, AlgorithmMethod, XMLCryptoContext)}
   *         failed to return a key.
   */
  public String getFailReason() {
    return failReason_;
  }

  // The debugging machinery.

  /**
   * Writes a debug message if a debug {@link OutputStream} is specified. The
   * {@link OutputStream} can be set by passing it to
   * {@link XMLCryptoContext#setProperty(String, Object)} with a property name
   * of <code>iaik.xml.crypto.debug.OutputStream</code>.
   * 
   * @param context The context used for retrieval of the KeyInfo.
   * @param message The message to write to the {@link OutputStream}.
   */
  private void debug(XMLCryptoContext context, String message) {
    // Output is enabled only when the property holds an OutputStream; any other value, or none,
    // writes nothing.
    Object propDebug = context.getProperty("iaik.xml.crypto.debug.OutputStream");

    OutputStream debugStream = (propDebug instanceof OutputStream) ? (OutputStream)propDebug : null;
    OutputStreamWriter debug = null;

    debug = (debugStream != null) ? new OutputStreamWriter(debugStream) : null;

    if (debug != null) {
      try {
        debug.write(message);
      } catch (IOException e) {
        // A write failure is logged and otherwise ignored, so debugging never interrupts key
        // selection.
        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
      }
    }
  }
  

  private static Class iaikCertificateClass;
  private static Constructor iaikCertificateConstructor;
  
  static {
    // The provider certificate class is looked up by name at class load. Any Throwable leaves both
    // the class and the constructor null, which makes convertCertificateChain pass the
    // certificates through unchanged.
    try {
      iaikCertificateClass = XSecProvider.classForName("iaik.x509.X509Certificate");
      Class[] params = { byte[].class };
      iaikCertificateConstructor = iaikCertificateClass.getConstructor(params);
    } catch (Throwable ex) {
      iaikCertificateClass = null;
      iaikCertificateConstructor = null;
    }
  }
  
}
