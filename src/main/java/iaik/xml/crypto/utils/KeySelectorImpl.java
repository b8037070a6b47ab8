package iaik.xml.crypto.utils;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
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
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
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
 * IAIK <tt>KeySelector</tt> implementation.
 *
 */
public class KeySelectorImpl extends KeySelector {

  protected String failReason_ = "";

  /**
   * IAIK <tt>KeySelectorResult</tt> implementation.
   *
   */
  public static class KeySelectorResultImpl implements KeySelectorResult {
    /**
     * The selected key.
     */
    protected java.security.Key key_;

    /**
     * Constructor.
     */
    public KeySelectorResultImpl() {
    }

    /**
     * Constructor.
     *
     * @param key the selected key.
     */
    public KeySelectorResultImpl(Key key) {
      key_ = key;
    }

    /**
     * Returns the selected key.
     *
     * @return security.Key the selected key.
     */
    public Key getKey() {
      return key_;
    }

    /**
     * Sets the selected key.
     *
     * @param key the selected key.
     */
    public void setKey(Key key) {
      key_ = key;
    }
  }

  /**
   * IAIK general <tt>X509KeySelectorResult</tt> implementation.
   *
   */
  public static class X509KeySelectorResultImpl implements X509KeySelectorResult {

    /**
     * The selected key.
     */
    protected java.security.Key key_;
    /**
     * The certificates contained in the "X509Data".
     */
    protected List certificates_;
    /**
     * The CRLs contained in the "X509Data".
     */
    protected List crls_;

    /**
     * Constructor.
     *
     * @param key the selected key.
     * @param certificates the certificates contained in the "X509Data".
     * @param crls the CRLs contained in the "X509Data".
     */
    public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
      key_ = key;
      certificates_ = certificates;
      crls_ = crls;
    }

    /**
     * Returns the certificates contained in the "X509Data".
     *
     * @return list the certificates contained in the "X509Data" or an empty list
     * if none.
     */
    public List getCertificates() {
      return (certificates_ == null) ?
          Collections.EMPTY_LIST :
          Collections.unmodifiableList(certificates_);
    }

    /**
     * Returns the CRLs contained in the "X509Data".
     *
     * @return list the CRLs contained in the "X509Data" or an empty list
     * if none.
     */
    public List getCRLs() {
      return (crls_ == null) ? Collections.EMPTY_LIST :
          Collections.unmodifiableList(crls_);
    }

    /**
     * Returns the selected key.
     *
     * @return Key the selected key.
     */
    public Key getKey() {
      return key_;
    }
  }

  /**
   * IAIK general <tt>KeyInfo</tt> implementation.
   *
   */
  public static class KeyInfoHints implements KeyInfo {

    private static final String TYPE_RAW_X509_CERTIFICATE =
      "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";

    protected EncryptedKey encryptedKey_ = null;
    protected AgreementMethod agreementMethod_ = null;
    protected KeyValue keyValue_ = null;
    protected KeyName keyName_ = null;
    protected List x509Data_ = new ArrayList();
    protected X509Certificate rawCert_ = null;
    private KeyInfo keyInfo_;

    private List dereferencedURIsForDosPrevention_ = new ArrayList();

    /**
     * Constructor.
     *
     * @param keyInfo the underlying (unwrapped) KeyInfo.
     * @param context the XMLCryptoContext.
     * @exception KeySelectorException If collecting the key information
     * fails.
     */
    public KeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context)
        throws KeySelectorException {
      if (keyInfo == null) {
        return;
      }
      keyInfo_ = keyInfo;
      init(context);
    }

    protected void init(XMLCryptoContext context) throws KeySelectorException {
      Iterator content = this.getContent().iterator();
      while (content.hasNext()) {
        collectKeyInfo((XMLStructure) content.next(), context);
      }
    }

    /**
     * Returns the key name.
     *
     * @return KeyName the key name or null if none.
     */
    protected KeyName getKeyName() {
      return keyName_;
    }

    /**
     * Collects keys or key information.
     *
     * @param xml the XMLStructure containing key information.
     * @param context the XMLCryptoContext.
     * @exception KeySelectorException If the collection failes.
     */
    protected void collectKeyInfo(XMLStructure xml, XMLCryptoContext context)
        throws KeySelectorException {
      // -- Key information
      if (xml instanceof EncryptedKey) {
        encryptedKey_ = (EncryptedKey) xml;
      } else if (xml instanceof AgreementMethod) {
        agreementMethod_ = (AgreementMethod) xml;
      } else if (xml instanceof KeyValue) {
        keyValue_ = (KeyValue) xml;
      } else if (xml instanceof KeyName) {
        keyName_ = (KeyName) xml;
      } else if (xml instanceof X509Data) {
        x509Data_.add(xml);
      }
      // -- Retrieval method
      else if (xml instanceof RetrievalMethod) {
        dereferenceRetrievalMethod((RetrievalMethod) xml, context);
      }
    }

    /**
     * Dereferences "RetrievalMethod" data and and collects the information.
     *
     * @param retrievalMethod the "RetrievalMethod" to dereference.
     * @param context the XMLCryptoContext.
     * @exception KeySelectorException If the dereferencing failes.
     */
    protected void dereferenceRetrievalMethod(RetrievalMethod retrievalMethod,
                                              XMLCryptoContext context) throws KeySelectorException {

      // Prevents infinite dereferencing loops caused by cyclic
      // retrieval of the same resource.
      checkDereferencedURIsForDosPrevention(retrievalMethod.getURI(), context);

      if (TYPE_RAW_X509_CERTIFICATE.equals(retrievalMethod.getType())) {
        Data dereferencedData;
        try {
          dereferencedData = retrievalMethod.dereference(context);
        } catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to get certificate from RetrievalMethod, "
              + e.getMessage(), e);
        }
        if (!(dereferencedData instanceof OctetStreamData)) {
          throw new KeySelectorException("The RetrievalMethod is of Type='"
              + TYPE_RAW_X509_CERTIFICATE + "'. Therefore, the dereferenced data must be "
              + "a valid certificate.");
        }
        InputStream certStream = ((OctetStreamData) dereferencedData).getOctetStream();
        try {
          CertificateFactory fac = CertificateFactory.getInstance("X.509");
          rawCert_ = (X509Certificate) fac.generateCertificate(certStream);
        } catch (CertificateException e) {
          throw new KeySelectorException("The RetrievalMethod is of Type='"
              + TYPE_RAW_X509_CERTIFICATE + "'. Therefore, the dereferenced data must be "
              + "a valid certificate. " + e.getMessage(), e);
        }
      } else {
        Data data;
        try {
          data = retrievalMethod.dereference(context);
        } catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to dereference RetrievalMethod."+e.getMessage(), e);
        }
        // -- Process possible plaintext URI reference
        Document doc;
        if (data instanceof NodeSetData) {
          // -- get data as node set (incl. subtrees)
          Element element = null;
          Iterator it = ((NodeSetData) data).iterator();
          while (it.hasNext() && element == null) {
            Node node = (Node) it.next();
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              element = (Element) node;
            }
          }
          if (element == null) {
            throw new KeySelectorException("Dereferencing RetrievalMethod did not "
                + "return an XML element.");
          }
          try {
            doc = DOMUtils.newDocument(new Boolean(true), null, null);
          } catch (ParserConfigurationException e) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod."
                + e.getMessage(), e);
          }
          Node kie = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
              "KeyInfo");
          doc.appendChild(kie);
          kie.appendChild(doc.importNode(element, true));
        } else {
          // -- get data as octet stream
          try {
            OctetStreamData osd = (OctetStreamData) data;
            doc = DOMUtils.parse(osd.getOctetStream(), osd.getURI(),
                (String) null, context);
          } catch (SAXException e) {
            throw new KeySelectorException("Failed to parse Document "
                + "dereferenced from RetrievalMethod." + e.getMessage(), e);
          } catch (IOException e) {
            throw new KeySelectorException("Failed to parse Document "
                + "dereferenced from RetrievalMethod." + e.getMessage(), e);
          } catch (ParserConfigurationException e) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod."
                + e.getMessage(), e);
          }
          Node kie = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
              "KeyInfo");
          Element e = doc.getDocumentElement();
          doc.replaceChild(kie, e);
          kie.appendChild(e);
        }
        KeyInfo ki;
        try {
          ki = (KeyInfo) iaik.xml.crypto.dom.DOMStructure.getInstance(doc.getDocumentElement(),
              (DOMCryptoContext) context);
        } catch (MarshalException e) {
          throw new KeySelectorException("Failed to unmarshal KeyInfo type from "
              + "dereferenced RetrievalMethod." + e.getMessage(), e);
        }
        List kis = ki.getContent();
        if (kis.isEmpty()) {
          throw new KeySelectorException("Dereferencing RetrievalMethod did not "
              + "return an KeyInfo element.");
        }
        collectKeyInfo((XMLStructure) kis.get(0), context);
      }
    }

    /**
     * Checks the dereferenced URIs against cycles to prevent DoS attacks.
     *
     * @param uri the URI to be dereferenced.
     * @param context the XMLCryptoContext.
     * @throws KeySelectorException if the URI has already been dereferenced.
     */
    protected void checkDereferencedURIsForDosPrevention(String uri, XMLCryptoContext context)
    throws KeySelectorException {
      if (dereferencedURIsForDosPrevention_.contains(uri)) {
        Iterator it = dereferencedURIsForDosPrevention_.iterator();
        String uris = "";
        while (it.hasNext()) {
          uris += it.next() + ", ";
        }
        uris += uri;
        throw new KeySelectorException("The URIs \"" + uris
            + "\" are suspected to introduce "
            + "cyclic dereferencing of Retrieval methods");
      }
      dereferencedURIsForDosPrevention_.add(uri);
    }

    public List getContent() {
      return keyInfo_.getContent();
    }

    public String getId() {
      return keyInfo_.getId();
    }

    public boolean isFeatureSupported(String feature) {
      return keyInfo_.isFeatureSupported(feature);
    }

    public void marshal(XMLStructure parent, XMLCryptoContext context)
        throws MarshalException {
      keyInfo_.marshal(parent, context);
    }
  }

  /**
   * Constructor.
   */
  public KeySelectorImpl() {
  }

  /**
   * Selects a Key according to KeyInfo using the algorithm and purpose.
   * If the key selection fails, null can be returned.
   * The method does not need to be thread safe.
   *
   * @param keyInfo the KeyInfo passed to KeySelector to select keys from
   * excplicitly. null if none passed.
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   */
  public final KeySelectorResult select(KeyInfo keyInfo,
                                        KeySelector.Purpose purpose, AlgorithmMethod algorithm,
                                        XMLCryptoContext context) throws KeySelectorException {

    List keySelectorResults = new ArrayList();
    KeyInfoHints keyInfoHints = newKeyInfoHints(keyInfo, context);

    // --- Let the user become active -------------------------------------------------
    KeySelectorResult result = select(keyInfoHints, purpose, algorithm, context);
    if (result != null) {
      keySelectorResults.add(result);
    }

    KeyFactory kfac = null;
    if (algorithm != null) {
      String keyAlg = algorithm.getAlgorithm();
      if (keyAlg != null) {
        try {
          kfac = KeyFactory.getInstance(keyAlg);
        } catch (NoSuchAlgorithmException e) {
        }
      }
    }
    if (kfac == null) {
      // --- Find appropriate key ---------------------------------------------------
      if (keyInfoHints.encryptedKey_ != null) {
        KeySelectorResult hintResult = select(keyInfoHints.encryptedKey_, purpose, algorithm, context);
        if (hintResult != null) {
          keySelectorResults.add(hintResult);
        }
      }
      if (keyInfoHints.agreementMethod_ != null) {
        KeySelectorResult hintResult = select(keyInfoHints.agreementMethod_, purpose, algorithm, context);
        if (hintResult != null) {
          keySelectorResults.add(hintResult);
        }
      }
    }
    if (keyInfoHints.keyValue_ != null) {
      KeySelectorResult hintResult = select(keyInfoHints.keyValue_, purpose, algorithm, context);
      if (hintResult != null) {
        keySelectorResults.add(hintResult);
      }
    }
    if (!keyInfoHints.x509Data_.isEmpty()) {
      KeySelectorResult hintResult = null;
      Iterator x509Datas = keyInfoHints.x509Data_.iterator();
      while (x509Datas.hasNext() && hintResult == null) {
        hintResult = select((X509Data) x509Datas.next(), purpose, algorithm, context);
        if (hintResult != null) {
          keySelectorResults.add(hintResult);
        }
      }
    }
    if (keyInfoHints.rawCert_ != null) {
      KeySelectorResult hintResult = select(keyInfoHints.rawCert_, purpose,
          algorithm, context);
      if (hintResult != null) {
        keySelectorResults.add(hintResult);
      }
    }

    // ---- Let the user become active -------------------------------------------------
    if (keySelectorResults.isEmpty()) {
      keySelectorResults.add(select(purpose, algorithm, context));
    }

    // ---- Now select the result if any ---------------------------------------------------
    return select(keyInfoHints, (KeySelectorResult[])
        keySelectorResults.toArray(new KeySelectorResult[keySelectorResults.size()]));
  }

  /**
   * Returns a key informations collector.
   *
   * @param keyInfo the unwrapped KeyInfo.
   * @param context the XMLCryptoContext.
   * @return KeyInfoHints the KeyInfo hints wrapper.
   * @exception KeySelectorException If collecting the key information
   * fails.
   */
  protected KeyInfoHints newKeyInfoHints(KeyInfo keyInfo,
                                         XMLCryptoContext context) throws KeySelectorException {
    return new KeyInfoHints(keyInfo, context);
  }

  /**
   * Selects a Key according to KeyInfo using the algorithm and purpose.
   * If the key selection fails, null can be returned.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   *
   * @param keyInfo the KeyInfo hints collector wrapper.
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   * @return KeySelectorResult the selected key or null in case of failure.
   */
  protected KeySelectorResult select(KeyInfoHints keyInfo,
                                     KeySelector.Purpose purpose, AlgorithmMethod algorithm,
                                     XMLCryptoContext context) throws KeySelectorException {
    return null;
  }

  /**
   * Selects a Key according to KeyInfo using the algorithm and purpose.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   * This default implementation decrypts the encrypted key using the key
   * selector of the given context.
   *
   * @param encryptedKey the associated key method.
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   * @return KeySelectorResult the selected key.
   */
  protected KeySelectorResult select(EncryptedKey encryptedKey,
                                     KeySelector.Purpose purpose, AlgorithmMethod algorithm,
                                     XMLCryptoContext context) throws KeySelectorException {
    KeySelector keySelector = context.getKeySelector();
    Element encKeyElement = (Element)((DOMStructure)encryptedKey).getNode();
    DOMDecryptContext decryptContext =
        new DOMDecryptContext(keySelector, encKeyElement);

    Key key;
    try {
      key = encryptedKey.decryptKey(decryptContext, algorithm);
    } catch (XMLEncryptionException e) {
      throw new KeySelectorException("Failed to decrypt EncryptedKey. " +
                                     e.getMessage(), e);
    }
    return new KeySelectorResultImpl(key);
  }

  /**
   * Selects a Key according to KeyInfo using the algorithm and purpose.
   * If the key selection fails, null will be returned.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   * Note: This default implementation does not perform key agreement.
   *
   * @param agreementMethod the associated key method.
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   * @return KeySelectorResult the selected key or null in case of failure.
   */
  protected KeySelectorResult select(AgreementMethod agreementMethod,
                                     KeySelector.Purpose purpose, AlgorithmMethod algorithm,
                                     XMLCryptoContext context) throws KeySelectorException {
    return null;
  }

  /**
   * Selects a Key according to KeyInfo using the algorithm and purpose.
   * If the key selection fails, null will be returned.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   *
   * @param x509Data the associated X509Data.
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   * @return KeySelectorResult the selected key or null in case of failure.
   */
  protected KeySelectorResult select(X509Data x509Data,
                                     KeySelector.Purpose purpose, AlgorithmMethod algorithm,
                                     XMLCryptoContext context) throws KeySelectorException {

    if (purpose != null
        && purpose != KeySelector.Purpose.VERIFY
        && purpose != KeySelector.Purpose.ENCRYPT) {
      failReason_ += "This KeySelector only supports " + KeySelector.Purpose.VERIFY
          + " and " + KeySelector.Purpose.ENCRYPT + ". ";
      return null;
    }

    if (x509Data == null) {
      failReason_ += "No X509Data included in KeyInfo. ";
      return null;
    }

    List certificates = new ArrayList();
    List crls = new ArrayList();
    X509IssuerSerial[] x509IssuerSerials = null;
    String[] x509SubjectNames = null;
    Object[] subjectKeyIdentifiers = null;

    // Support more then one name if given
    List x509IssuerSerialList = new ArrayList();
    List x509SubjectNameList = new ArrayList();
    List subjectKeyIdentifierList = new ArrayList();
    Iterator x509content = x509Data.getContent().iterator();
    while (x509content.hasNext()) {
      Object element = x509content.next();
      if (element instanceof X509Certificate) {
        certificates.add(element);
      } else if (element instanceof X509CRL) {
        crls.add(element);
      } else if (element instanceof String) {
        x509SubjectNameList.add(element);
      } else if (element instanceof byte[]) {
        subjectKeyIdentifierList.add(element);
      } else if (element instanceof X509IssuerSerial) {
        x509IssuerSerialList.add(element);
      }
    }

    // check X509SubjectName
    x509SubjectNames = new String[x509SubjectNameList.size()];
    x509SubjectNameList.toArray(x509SubjectNames);

    // check X509IssuerSerial
    x509IssuerSerials = new X509IssuerSerial[x509IssuerSerialList.size()];
    x509IssuerSerialList.toArray(x509IssuerSerials);

    // check KeyIdentifier
    subjectKeyIdentifiers = new Object[subjectKeyIdentifierList.size()];

    if (!certificates.isEmpty()) {
      X509Certificate[] rawCertificates = new X509Certificate[certificates.size()];
      certificates.toArray(rawCertificates);
      certificates.clear();
      Iterator certs = null;

      try {
        // -- sort and separate chain
        // parse and translate raw certificates to local certs
        iaik.x509.X509Certificate[] iaikCertificates
            = Util.convertCertificateChain(rawCertificates);
        iaik.x509.X509Certificate[] sortedChain
            = Util.arrangeCertificateChain(iaikCertificates, false);
        if (sortedChain == null) {
          certificates = Arrays.asList(iaikCertificates);
          certs = certificates.iterator();
        } else {
          certs = Collections.nCopies(1, sortedChain[0]).iterator();
          certificates = Arrays.asList(sortedChain);
        }
      } catch (CertificateException e) {
        failReason_ += "Error parsing certificate(s) in KeyInfo. ";
        //don't return null; try using the keyinfo hints instead
      }

      PublicKey oldPublicKey = null;
      while (certs != null && certs.hasNext()) {
        iaik.x509.X509Certificate cert = (iaik.x509.X509Certificate) certs.next();
        // check key value
        boolean hit = false;

        PublicKey publicKey = cert.getPublicKey();
        try {
          KeyFactory kfac = KeyFactory.getInstance(algorithm.getAlgorithm());
          kfac.translateKey(publicKey);
          hit = true;
          // Extra check, all keys must be the same if not in the same chain
          if (oldPublicKey != null && !publicKey.equals(oldPublicKey)) {
            failReason_ +=
                "Two different certificates in KeyInfo neither belong to "
                + "the same chain, nor contain the same public key. ";
            hit = false;
            // Thus the function contract: If no key could be found, null is returned.
            return null;
          }
        } catch (NoSuchAlgorithmException err) {
              /* at least one cert does not match the selected signature method */
          failReason_ += "Public key in certificate does not match signature method \""
              + algorithm.getAlgorithm() + "\". ";
          hit = false;
          // Thus the function contract: If no key could be found, null is returned.
          return null;
        } catch (InvalidKeyException err) {
              /* at least one cert does not match the selected signature method */
          failReason_ += "Invalid key for signature method \""
              + algorithm.getAlgorithm() + "\". ";
          hit = false;
          // Thus the function contract: If no key could be found, null is returned.
          return null;
        }

        oldPublicKey = publicKey;

        // Check X509SubjectName
        if (x509SubjectNames != null && x509SubjectNames.length > 0) {
          try {
            for (int i = 0; i < x509SubjectNames.length; i++) {
              String x509SubjectName = x509SubjectNames[i];
              hit &= matchSubjectDN(cert, x509SubjectName);
              if (!hit) {
                failReason_ += "KeyInfo X509SubjectName ("
                    + x509SubjectName + ") does not match SubjectDN ("
                    + getSubjectDN(cert)
                    + ") of KeyInfo X509Certificate. "
                    + "Any X509IssuerSerial, X509SKI, "
                    + "and X509SubjectName elements that appear "
                    + "MUST refer to the certificate or "
                    + "certificates containing the validation key.";
              }
            }
          } catch (RFC2253NameParserException ex) {
            failReason_ += "Error parsing SubjectDN of certificate in KeyInfo. ";
          }
        }

        // Check X509IssuerSerial
        if (x509IssuerSerials != null && x509IssuerSerials.length > 0) {
          try {
            boolean issuerHit = true;
            for (int i = 0; i < x509IssuerSerials.length; i++) {
              X509IssuerSerial x509IssuerSerial = x509IssuerSerials[i];
              issuerHit &= matchIssuerDN(cert, x509IssuerSerial);
              if (!issuerHit) {
                failReason_ += "KeyInfo X509IssuerName does not match "
                    + "IssuerDN of KeyInfo X509Certificate. ";
              }
              hit &= issuerHit;

              boolean serialHit = true;
              serialHit &= matchIssuerSN(cert, x509IssuerSerial);
              if (!serialHit) {
                failReason_ += "KeyInfo X509SerialNumber does not match "
                    + "serial number of KeyInfo X509Certificate. ";
                hit = false;
                break;
              }
            }
          } catch (RFC2253NameParserException ex) {
            failReason_ += "Error parsing IssuerDN of certificate in KeyInfo. ";
          }
        }

        // all checks OK
        if (hit) {
          failReason_ = null;
          return new X509KeySelectorResultImpl(publicKey, certificates, crls);
        }
      }
    } else {
      failReason_ += "No certificate included in X509Data. ";
    }

    // No key could be found
    return null;
  }

  protected boolean matchIssuerSN(X509Certificate cert, X509IssuerSerial issuerSerial) {
    return issuerSerial.getSerialNumber().equals(cert.getSerialNumber());
  }

  protected static String getSubjectDN(X509Certificate cert)
  throws RFC2253NameParserException {
    return ((Name) cert.getSubjectDN()).getRFC2253String();
  }

  protected static boolean matchSubjectDN(X509Certificate cert, String x509SubjectName)
  throws RFC2253NameParserException {
    return x509SubjectName.equals(getSubjectDN(cert));
  }

  protected boolean matchIssuerDN(iaik.x509.X509Certificate cert, X509IssuerSerial issuerSerial)
  throws RFC2253NameParserException {
    String x509IssuerName = issuerSerial.getIssuerName();
    String issuerDN = ((Name) cert.getIssuerDN()).getRFC2253String();
    return x509IssuerName.equals(issuerDN);
  }

  /**
   * Selects a Key according to KeyInfo using the algorithm and purpose.
   * If the key selection fails, null will be returned.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   *
   * @param keyValue the KeyValue.
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   * @return KeySelectorResult the selected key or null in case of failure.
   */
  protected KeySelectorResult select(KeyValue keyValue,
                                     KeySelector.Purpose purpose, AlgorithmMethod algorithm,
                                     XMLCryptoContext context) throws KeySelectorException {

    if (keyValue == null) {
      return null;
    }

    if ((purpose != KeySelector.Purpose.VERIFY)
        && (purpose != KeySelector.Purpose.ENCRYPT)) {
      return null;
    }

    PublicKey publicKey;
    try {
      publicKey = keyValue.getPublicKey();
    } catch (KeyException e) {
      throw new KeySelectorException("Failed to get public key from KeyValue. " +
                                     e.getMessage(), e);
    }

    try {
      KeyFactory keyFactory = KeyFactory.getInstance(algorithm.getAlgorithm());
      Key key = keyFactory.translateKey(publicKey);
      return new KeySelectorResultImpl(key);
    } catch (InvalidKeyException err) {
      /* the key does not match the selected method */
      return null;
    } catch (NoSuchAlgorithmException err) {
      /* the key does not match the selected method */
      return null;
    }
  }

  /**
   * Selects a Key according to KeyInfo using the algorithm and purpose.
   * If the key selection fails, null will be returned.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   *
   * @param cert the X509Certificate.
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   * @return KeySelectorResult the selected key or null in case of failure.
   */
  protected KeySelectorResult select(X509Certificate cert,
                                     KeySelector.Purpose purpose, AlgorithmMethod algorithm,
                                     XMLCryptoContext context) throws KeySelectorException {

    if ((purpose != KeySelector.Purpose.VERIFY)
        && (purpose != KeySelector.Purpose.ENCRYPT)) {
      return null;
    }

    if (cert == null) {
      return null;
    }

    PublicKey publicKey;
    try {
      KeyFactory keyFactory = KeyFactory.getInstance(algorithm.getAlgorithm());
      publicKey = (PublicKey) keyFactory.translateKey(cert.getPublicKey());
    } catch (InvalidKeyException err) {
      /* the cert does not match the selected signature method */
      return null;
    } catch (NoSuchAlgorithmException err) {
      /* the cert does not match the selected signature method */
      return null;
    }

    return new X509KeySelectorResultImpl(publicKey, Collections.nCopies(1, cert), null);
  }

  /**
   * Makes a selection from the given keyResults to find an appropriate key.
   * It is save to return null in case of failure.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   *
   * @param keyInfo the key informations collector wrapper.
   * @param keyResults the set of retrieved key informations.
   * @return KeySelectorResult the selected key or null in case of failure.
   */
  protected KeySelectorResult select(KeyInfoHints keyInfo, KeySelectorResult[] keyResults) {
    if (keyResults.length == 0) {
      return null;
    }
    // If more than one possibly appropriate key is found
    // the implementers is free to apply some selection criterias.
    // e.g. do a Depth-First search and select the first found matching key.
    return keyResults[0];
  }

  /**
   * Makes a selection from the given keyResults to find an appropriate key.
   * It is save to return null in case of a failure.
   * The method does not need to be thread safe.
   * This method can be overwritten by specific implementations to get a chance
   * to be active in key selection.
   *
   * @param purpose What will the key be used for.
   * @exception <tt>KeySelectorException</tt> if an exception occurs during key
   * selection.
   * @return KeySelectorResult the selected key or null in case of failure.
   */
  protected KeySelectorResult select(KeySelector.Purpose purpose,
                                     AlgorithmMethod algorithm, XMLCryptoContext context) throws KeySelectorException {
    return null;
  }

  /**
   * Returns the fail reason string.
   *
   * @return String the fail reason string.
   */
  public String getFailReason() {
    return failReason_;
  }

}
