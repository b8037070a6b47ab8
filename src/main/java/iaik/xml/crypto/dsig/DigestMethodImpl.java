package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

public class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod {

  protected MessageDigest digest_;

  /**
   * Creates a new JCPCXMLSecurity DigestMethodImpl object.
   * 
   * @param algorithm
   *          the algorithm to instantiate.
   * @param params
   *          the algorithm-specific parameters.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not found.
   * @throws InvalidAlgorithmParameterException
   *           if <code>params</code> contains illegal parameters.
   */
  public DigestMethodImpl(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    super(algorithm, params);

    // Unless late instantiation is on, the MessageDigest is created now, so an unknown algorithm
    // fails in the constructor rather than on first use.
    if ( !XSecProvider.lateAlgorithmInstantiation()) {
      getAlgorithmInstanceUncaught(null);
    }
  }

  /**
   * Creates a new JCPCXMLSecurity DigestMethodImpl object.
   * 
   * @param context
   *          the context containing the current signature.
   * @param node
   *          the corresponding DOM node.
   * @throws MarshalException
   *           if unmarshaling fails.
   */
  public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    unmarshal(context);

    // unmarshal leaves algorithm_ null when the element gave no algorithm.
    if (this.algorithm_ == null) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }

    /*
     * only create the algorithm if lateAlgorithmInstantiation is off;
     */
    if ( !XSecProvider.lateAlgorithmInstantiation()) {
      try {
        getAlgorithmInstanceUncaught(null);
      } catch (NoSuchAlgorithmException ex) {
        throw new MarshalException(ex);
      }
    }
  }

  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
    String algName = algorithm_.toString();
    // The purpose is passed along so the delegation lookup can depend on it.
    Provider provider = XSecProvider.getDelegationProvider("MessageDigest." + algName, purpose);

    if (provider != null) {
      try {
        digest_ = MessageDigest.getInstance(algName, provider);
      } catch (NoSuchMethodError ex) {
        // fall back to looking up the provider by its name
        try {
          digest_ = MessageDigest.getInstance(algName, provider.getName());
        } catch (final NoSuchProviderException ex2) {
          throw new NoSuchAlgorithmException("Delegation provider not registered, any more.") {
            public Throwable getCause() {
              return ex2;
            }
          };
        }
      }
    }

    // If no delegation provider is configured, the default JCA lookup is used.
    if (this.digest_ == null) {
      digest_ = MessageDigest.getInstance(algName);
    }

    super.getParamInstanceUncaught(purpose);

    // spec_ is derived from params_ only when parameters exist. A conversion failure is reported
    // as NoSuchAlgorithmException with the original as cause.
    if (this.params_ != null) {
      try {
        spec_ = params_.getParameterSpec(getParameterSpecClass());
      } catch (final InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException() {
          public Throwable getCause() {
            return ex;
          }
        };
      }
    }
  }

  public String getLocalName() {
    return "DigestMethod";
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public byte[] calculateDigestValue(InputStream message) throws IOException {
    // This is the late-instantiation path. The method declares only IOException, so lookup
    // failures are thrown unchecked.
    if (digest_ == null) {
      try {
        getAlgorithmInstance(null);
      } catch (NoSuchAlgorithmException ex) {
        throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", ex);
      }
    }

    // A null message yields null and resets any partial state.
    if (message == null) {
      digest_.reset();
      return null;
    }

    byte[] digest;
    // The stream is read in 1024-byte chunks and is not closed; for example, 2500 bytes give
    // updates of 1024, 1024 and 452.
    byte[] buf = new byte[1024];
    int len;

    // drops what an earlier read that failed midway left in the shared digest
    digest_.reset();
    while ( (len = message.read(buf)) != -1) {
      digest_.update(buf, 0, len);
    }

    digest = digest_.digest();
    // One MessageDigest is shared by each instance and reset after every digest, so calls on one
    // instance must not overlap.
    digest_.reset();

    return digest;
  }

  protected Class getParameterSpecClass() {
    return DigestMethodParameterSpec.class;
  }

}
