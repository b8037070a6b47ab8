package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.XSecProvider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class extends {@link SignatureSpi} to realize the Proxy algorithm
 * pattern for SignatureAlgorithms.
 */
public abstract class ProxySignature extends SignatureSpi {

  /**
   * The underlying {@link Signature}.
   */
  protected Signature signature_;

  /**
   * Constructor with no arguments. See
   * {@link XSecProvider#lateAlgorithmProxyInstantiation()} for further
   * information.
   * 
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  public ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    // getSignatureName is called from this superclass constructor, before subclass fields are set,
    // so implementations must return a constant. Under late instantiation, the init methods create
    // the instance with a sign or verify purpose.
    if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
      getInstanceUncaught(null);
    }
  }

  /**
   * Initializes this class to use a {@link Signature} headed for the specified
   * purpose from a fitting provider (this may be IAIK or not) with the
   * specified algorithm.
   * 
   * @param purpose The purpose for which the {@link Signature} will be used.
   * @throws NoSuchAlgorithmException If the {@link #getSignatureName()} yields
   *         an unknown signature algorithm (that is not {@link #getSignatureName()}).
   * @throws NoSuchProviderException If the {@link #getSignatureName()} yields
   *         an unknown signature provider.
   */
  protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException,
      NoSuchProviderException {

    String algName = getSignatureName();
    // The delegation lookup key is "Signature." followed by the algorithm name, the service type
    // used by java.security providers.
    Provider provider = XSecProvider.getDelegationProvider("Signature." + algName, purpose);
    if (provider != null) {
      try {
        // If the runtime lacks the overload that takes a Provider object, the lookup falls back to
        // the provider's registered name.
        signature_ = Signature.getInstance(algName, provider);
      } catch (NoSuchMethodError e) {
        signature_ = Signature.getInstance(algName, provider.getName());
      }
    }
    // Without a delegation provider, the most preferred registered provider offering the algorithm
    // is used. Exceptions from a delegation provider propagate and skip this fallback.
    if (signature_ == null) {
      signature_ = Signature.getInstance(algName);
    }
  }

  /**
   * Initializes this class to use a {@link Signature} headed for the specified
   * purpose from a fitting provider (this may be IAIK or not) with the
   * specified algorithm.
   * 
   * @param purpose The purpose for which the {@link Signature} will be used.
   */
  protected void getInstance(XSecProvider.Purpose purpose) {
    // Keeps an existing instance, so a signature created earlier is never replaced, even for a
    // different purpose.
    if (signature_ != null) {
      return;
    }
    try {
      getInstanceUncaught(purpose);
    } catch (final NoSuchProviderException e) {
      // Only the name-based fallback can raise this, when the delegation provider is no longer
      // registered under its name. getCause is overridden so the original exception stays
      // reachable.
      throw new RuntimeException("Delegation provider not registered, any more.") {
        public Throwable getCause() {
          return e;
        }
      };
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Returns the algorithm name to use to create a SignatureAlgorithm. If no
   * provider can be found using this algorithm name, the signature will be
   * created without any provider set.
   * 
   * @return A valid SignatureAlgorithm (from any provider instance). Must not
   *         be null.
   */
  protected abstract String getSignatureName();

  /**
   * @see SignatureSpi#engineInitSign(PrivateKey)
   * @param privateKey See super method.
   * @throws InvalidKeyException See super method.
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (signature_ == null) {
      // The purpose lets the delegation provider be chosen for signing. It only matters when the
      // constructor deferred creation.
      getInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
    }
    signature_.initSign(privateKey);
  }

  /**
   * @see SignatureSpi#engineInitSign(PrivateKey, SecureRandom)
   * @param privateKey See super method.
   * @param random See super method.
   * @throws InvalidKeyException See super method.
   */
  protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
      throws InvalidKeyException {
    if (signature_ == null) {
      getInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
    }
    signature_.initSign(privateKey, random);
  }

  /**
   * @see SignatureSpi#engineSign()
   * @return See super method.
   * @throws SignatureException See super method.
   */
  protected byte[] engineSign() throws SignatureException {
    // Under late instantiation no instance exists before an init method. This method and the ones
    // below report that state rather than fail with a NullPointerException.
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    return signature_.sign();
  }

  /**
   * @see SignatureSpi#engineSign(byte[], int, int)
   * @param outbuf See super method.
   * @param offset See super method.
   * @param len See super method.
   * @return See super method.
   * @throws SignatureException See super method.
   */
  protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    // Writes the underlying signature's own encoding. An override of engineSign() in a subclass
    // takes no part in this path.
    return signature_.sign(outbuf, offset, len);
  }

  /**
   * @see SignatureSpi#engineUpdate(byte)
   * @param b See super method.
   * @throws SignatureException See super method.
   */
  protected void engineUpdate(byte b) throws SignatureException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    signature_.update(b);
  }

  /**
   * SignatureSpi declares no checked exception for this overload, so a SignatureException is
   * wrapped in a ProviderException.
   */
  protected void engineUpdate(ByteBuffer b) {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    try {
      signature_.update(b);
    } catch (SignatureException e) {
      throw new ProviderException("update() failed", e);
    }
  }

  /**
   * @see SignatureSpi#engineUpdate(byte[], int, int)
   * @param b See super method.
   * @param off See super method.
   * @param len See super method.
   * @throws SignatureException See super method.
   */
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    signature_.update(b, off, len);
  }

  /**
   * @see SignatureSpi#engineInitVerify(PublicKey)
   * @param publicKey See super method.
   * @throws InvalidKeyException See super method.
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (signature_ == null) {
      // The purpose lets the delegation provider be chosen for verification. It only matters when
      // the constructor deferred creation.
      getInstance(XSecProvider.Purpose.SignaturePurpose.VERIFY);
    }
    signature_.initVerify(publicKey);
  }

  /**
   * @see SignatureSpi#engineVerify(byte[])
   * @param sigBytes See super method.
   * @return See super method.
   * @throws SignatureException See super method.
   */
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    return signature_.verify(sigBytes);
  }

  /**
   * @see SignatureSpi#engineVerify(byte[], int, int)
   * @param sigBytes See super method.
   * @param offset See super method.
   * @param length See super method.
   * @return See super method.
   * @throws SignatureException See super method.
   */
  protected boolean engineVerify(byte[] sigBytes, int offset, int length)
      throws SignatureException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    // Passes the bytes to the underlying signature as they are. An override of
    // engineVerify(byte[]) takes no part in this path.
    return signature_.verify(sigBytes, offset, length);
  }

  /**
   * @see SignatureSpi#engineGetParameters()
   * @return See super method.
   */
  protected AlgorithmParameters engineGetParameters() {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    return signature_.getParameters();
  }

  /**
   * @see SignatureSpi#engineGetParameter(String)
   * @param param See super method.
   * @return See super method.
   * @throws InvalidParameterException See super method.
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    return signature_.getParameter(param);
  }

  /**
   * @see SignatureSpi#engineSetParameter(String, Object)
   * @param param See super method.
   * @param value See super method.
   * @throws InvalidParameterException See super method.
   */
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    signature_.setParameter(param, value);
  }

  /**
   * Under late instantiation, parameters can only be set after an init method has created the
   * instance.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    signature_.setParameter(params);
  }

}
