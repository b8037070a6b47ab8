package iaik.xml.crypto.enc;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.utils.Nodes;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of interface <code>EncryptionMethod</code>.
 * <p>
 * This element can be used to wrap secret keys and encrypt data using public key or
 * symmetric key algorithms. Algorithms that may appear as
 * <code>EncryptionMethod</code> include: Triple DES, AES, RSA encryption and RSA key
 * transport.
 * </p>
 * <p>
 * Other algorithms may be used as long as proper namespaces are given.
 * </p>
 * The <code>Algorithm</code> attribute value is a URI uniquely identifying the algorithm
 * and the <code>Encryption</code> consumer may assume that all algorithm specific data
 * required to perform the operation is referable through that URI and is either hard
 * coded in the processing application or dynamically configured.
 * <p>
 * The list of optional algorithm specific elements is easily extensible by other
 * standards and other namespaces.
 * </p>
 */
public class EncryptionMethodImpl extends AlgorithmMethodImpl implements
    javax.xml.crypto.enc.EncryptionMethod {
  /**
   * The algorithm instance, once it has been instantiated.
   */
  protected Cipher cipher_;

  /**
   * The cipher's key size, if set.
   */
  protected KeySizeImpl keySize_;

  /**
   * Creates an <code>EncryptionMethodImpl</code> instance from the specified parameters.
   * <p>
   * Argument <code>params</code> may be <code>null</code> anyway.
   * </p>
   * 
   * @param algorithm
   *          the to use encryption method's URI
   * @param keySize
   *          the cipher's key size
   * @param params
   *          the optional additional <code>EncryptionMethodParameterSpec</code> S.T. can
   *          be used to supply algorithm parameters
   * @throws NoSuchAlgorithmException
   *           if no provider implements the specified algorithm
   * @throws InvalidAlgorithmParameterException
   *           if the provided parameters are not suitable for the specified algorithm
   */
  public EncryptionMethodImpl(String algorithm, Integer keySize,
      javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super(algorithm, params);

    if (keySize != null) {
      keySize_ = new KeySizeImpl(keySize.intValue());
    }

    // With eager instantiation, an unknown algorithm fails in this constructor rather than at
    // first use. No purpose is known yet, so null is passed.
    if (!XSecProvider.lateAlgorithmInstantiation()) {
      getAlgorithmInstanceUncaught(null);
    }
  }

  /**
   * Creates an <code>EncryptionMethodImpl</code> instance from the specified DOM
   * element.
   * 
   * @param context
   *          the unmarshalling context
   * @param node
   *          the <code>EncryptionMethod</code> DOM element
   * @throws NullPointerException
   *           if parameter <code>context</code> is <code>null</code>
   * @throws MarshalException
   *           if an error occurs during unmarshalling the DOM element
   */
  public EncryptionMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(context);

    // Algorithm is mandatory; an element without it is rejected before any instantiation.
    if (algorithm_ == null) {
      throw new MarshalException("The content of element '" + node.getLocalName()
          + "' is not complete.");
    }

    // instantiate the algorithm unless late instantiation is configured
    if (!XSecProvider.lateAlgorithmInstantiation()) {
      try {
        // Instantiation errors are wrapped so this constructor only declares MarshalException.
        getAlgorithmInstanceUncaught(null);
      } catch (NoSuchAlgorithmException e) {
        throw new MarshalException(e);
      }
    }
  }

  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose)
      throws NoSuchAlgorithmException {
    String algName = URLEncoder.encode(algorithm_.toString());
    Provider provider = XSecProvider.getDelegationProvider("Cipher." + algName, purpose);

    try {
      if (provider != null) {
        // If this runtime lacks Cipher.getInstance(String, Provider), the lookup is retried by
        // provider name. That retry fails when the delegation provider is no longer registered.
        try {
          cipher_ = Cipher.getInstance(algName, provider);
        } catch (NoSuchMethodError noSuchMethod) {
          // fall back to the provider name if getInstance(String, Provider) is unavailable
          try {
            cipher_ = Cipher.getInstance(algName, provider.getName());
          } catch (final NoSuchProviderException e) {
            // getCause is overridden because the exception is built without a cause argument. This
            // keeps the NoSuchProviderException reachable for callers.
            throw new NoSuchAlgorithmException("Delegation provider not registered, any more.") {
              public Throwable getCause() {
                return e;
              }
            };
          }
        }
      }

      // cipher_ is still null here when no delegation provider was returned. The default JCA
      // provider order then picks the implementation.
      if (cipher_ == null) {
        // JDK default
        cipher_ = Cipher.getInstance(algName);
      }
    } catch (final NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException("Delegation provider not registered, any more.") {
        public Throwable getCause() {
          return e;
        }
      };
    }

    // Parameters are resolved only after the cipher exists. spec_ is derived from params_ and
    // stays unchanged when params_ is null.
    super.getParamInstanceUncaught(purpose);

    if (params_ != null) {
      try {
        spec_ = params_.getParameterSpec(getParameterSpecClass());
      } catch (final InvalidParameterSpecException e) {
        // An unusable parameter spec is reported as NoSuchAlgorithmException, so this method keeps
        // a single checked exception type.
        throw new NoSuchAlgorithmException() {
          public Throwable getCause() {
            return e;
          }
        };
      }
    }
  }

  /**
   * Returns the local name, <code>EncryptionMethod</code>, of this
   * <code>EncryptionMethodImpl</code>.
   * 
   * @return the local name, <code>EncryptionMethod</code>, of this
   *         <code>EncryptionMethodImpl</code>
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName() {
    return "EncryptionMethod";
  }

  /**
   * Returns the namespace of this <code>EncryptionMethodImpl</code>, S.T.
   * "http://www.w3.org/2001/04/xmlenc#".
   * 
   * @return the namespace of this <code>EncryptionMethodImpl</code>, S.T.
   *         "http://www.w3.org/2001/04/xmlenc#"
   * @see iaik.xml.crypto.dom.XencDOMStructure#getNamespace()
   */
  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  /**
   * Returns the optional, expected key size of this <code>EncryptionMethodImpl</code> or
   * <code>null</code> if not defined.
   * 
   * @return optional, expected key size of this <code>EncryptionMethodImpl</code> or
   *         <code>null</code> if not defined
   * @see javax.xml.crypto.enc.EncryptionMethod#getKeySize()
   */
  public Integer getKeySize() {
    // A new Integer is built on each call; null means no KeySize was set.
    return keySize_ != null ? new Integer(keySize_.getKeySize()) : null;
  }

  /**
   * Unmarshals the child nodes of this <code>EncryptionMethodImpl</code>;
   * <code>KeySize</code> elements are handled here, all other nodes by the super class.
   * 
   * @param nodes
   *          the child nodes to unmarshal
   * @param context
   *          the unmarshalling context
   * @throws MarshalException
   *           if an exception during unmarshalling occurs
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(NodeList,
   *      DOMCryptoContext)
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException {
    // Only KeySize elements in the xenc namespace are handled here. All other nodes, including
    // text and foreign elements, go to the super class in their original order. A null instance is
    // ignored.
    List list = new ArrayList();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE
          && "KeySize".equals(child.getLocalName())
          && "http://www.w3.org/2001/04/xmlenc#".equals(child.getNamespaceURI())) {
        DOMStructure domStructure = getInstance(child, context);
        if (domStructure != null) {
          putChildStructure(domStructure);
        }
      } else {
        list.add(child);
      }
    }
    super.unmarshalStructures(Nodes.nodeList(list), context);
  }

  protected List getChildStructures() {
    // KeySize comes first and the super class's children follow, matching the schema order of
    // EncryptionMethod.
    List childStructures = new ArrayList();
    if (keySize_ != null) {
      childStructures.add(keySize_);
    }

    childStructures.addAll(super.getChildStructures());

    return childStructures;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof KeySizeImpl) {
      keySize_ = (KeySizeImpl) childStructure;
    }
  }

  public byte[] wrapKey(Key wrapperKey, Key keyToWrap) throws XMLEncryptionException {
    // The purpose only steers the first instantiation. Once cipher_ exists, every later wrap,
    // unwrap, encrypt or decrypt reuses it in whatever mode that call sets.
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }

    try {
      // The one shared cipher_ is re-initialised by each call. A stream returned earlier by
      // encrypt or decrypt must be finished before another operation runs on this instance. spec_
      // may be null, leaving any needed parameters to the provider.
      cipher_.init(Cipher.WRAP_MODE, wrapperKey, spec_);
      return cipher_.wrap(keyToWrap);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);

    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);

    } catch (IllegalStateException e) {
      throw new XMLEncryptionException(e);

    } catch (IllegalBlockSizeException e) {
      throw new XMLEncryptionException(e);
    }
  }

  public Key unwrapKey(Key wrapperKey, byte[] encryptedKey,
      String encryptedKeyAlgorithm, int encryptedKeyType) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }

    try {
      cipher_.init(Cipher.UNWRAP_MODE, wrapperKey, spec_);
      return cipher_.unwrap(encryptedKey, encryptedKeyAlgorithm, encryptedKeyType);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);

    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);

    } catch (IllegalStateException e) {
      throw new XMLEncryptionException(e);

    } catch (NoSuchAlgorithmException e) {
      throw new XMLEncryptionException(e);
    }
  }

  /**
   * Decrypt the specified stream.
   * 
   * @param k
   *          the decryption {@link Key}
   * @param in
   *          the encrypted data
   * @return an <code>InputStream</code> of the decrypted data
   * @throws XMLEncryptionException
   *           if an exception during decryption occurs
   */
  public InputStream decrypt(Key k, InputStream in) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }

    try {
      cipher_.init(Cipher.DECRYPT_MODE, k, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);

    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }

    // Nothing is decrypted yet; data is processed as the returned stream is read. The caller owns
    // both streams.
    return new CipherInputStream(in, cipher_);
  }

  /**
   * Encrypt the specified stream.
   * 
   * @param k
   *          the encryption {@link Key}
   * @param in
   *          the plain data
   * @return an <code>InputStream</code> of the encrypted data
   * @throws XMLEncryptionException
   *           if an exception during encryption occurs
   */
  public InputStream encrypt(Key k, InputStream in) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }

    try {
      cipher_.init(Cipher.ENCRYPT_MODE, k, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);

    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }

    return new CipherInputStream(in, cipher_);
  }

  /**
   * Returns a stream that encrypts the data written to it.
   * 
   * @param k
   *          the encryption {@link Key}
   * @param out
   *          the stream the encrypted data is written to
   * @return an <code>OutputStream</code>
   * @throws XMLEncryptionException
   *           if an exception during encryption occurs
   */
  public OutputStream encrypt(Key k, OutputStream out) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }

    try {
      cipher_.init(Cipher.ENCRYPT_MODE, k, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);

    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }

    // The final cipher block is written to out only when the returned stream is closed.
    return new CipherOutputStream(out, cipher_);
  }

  protected Class getParameterSpecClass() {
    return EncryptionMethodParameterSpec.class;
  }

}
