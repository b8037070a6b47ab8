package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.XSecProvider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * This class extends {@link MacSpi} to realize the proxy algorithm pattern for
 * MAC computations.
 */
public abstract class ProxyMac extends MacSpi {

  /**
   * The underlying raw {@link Mac}.
   */
  Mac mac_;

  /**
   * The constructor. Creates the underlying {@link Mac} right away, unless
   * {@link XSecProvider#lateAlgorithmProxyInstantiation()} defers its creation
   * to the initialization of this MAC.
   * 
   * @throws NoSuchAlgorithmException If the MAC instance cannot be created.
   * @throws NoSuchProviderException If the MAC instance cannot be created.
   */
  protected ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
    // getMacName is called from this superclass constructor, before any subclass field is set, so
    // implementations must return a constant. Under late instantiation, engineInit creates the Mac
    // instead.
    if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
      getInstanceUncaught(null);
    }
  }

  /**
   * Initializes this class to use a {@link Mac} headed for the specified
   * purpose from a fitting provider (this may be IAIK or not) with the
   * specified algorithm.
   * 
   * @param purpose The purpose for which the {@link Mac} will be used.
   * @throws NoSuchAlgorithmException If the MAC instance cannot be created.
   * @throws NoSuchProviderException If the MAC instance cannot be created.
   */
  protected void getInstanceUncaught(XSecProvider.Purpose purpose)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    String algName = getMacName();
    Provider provider = XSecProvider.getDelegationProvider("Mac." + algName,
        purpose);
    if (provider != null) {
      try {
        // If the runtime lacks the overload that takes a Provider object, the lookup falls back to
        // the provider's registered name.
        mac_ = Mac.getInstance(algName, provider);
      } catch (NoSuchMethodError e) {
        mac_ = Mac.getInstance(algName, provider.getName());
      }
    }
    // Without a delegation provider, the most preferred registered provider offering the algorithm
    // is used. Exceptions from a delegation provider propagate and skip this fallback.
    if (mac_ == null) {
      mac_ = Mac.getInstance(algName);
    }
  }

  /**
   * Initializes this class to use a {@link Mac} headed for the specified
   * purpose from a fitting provider (this may be IAIK or not) with the
   * specified algorithm.
   * 
   * @param purpose The purpose for which the {@link Mac} will be used.
   */
  protected void getInstance(XSecProvider.Purpose purpose) {
    // Keeps an existing Mac, so repeated calls never replace an initialized instance.
    if (mac_ != null) {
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
   * Returns the algorithm name to use to create a Mac. If no provider can be
   * found using this algorithm name, the mac will be created without any
   * provider set.
   * 
   * @return A valid Mac algorithm. Must not be null.
   */
  protected abstract String getMacName();

  /**
   * @see MacSpi#engineInit(Key, AlgorithmParameterSpec)
   * @param key See super method.
   * @param params See super method.
   * @throws InvalidKeyException See super method.
   * @throws InvalidAlgorithmParameterException See super method.
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (mac_ == null) {
      // Reached only under late instantiation. No purpose is passed for MACs.
      getInstance(null);
    }
    mac_.init(key, params);
  }

  /**
   * @see MacSpi#engineGetMacLength()
   * @return See super method.
   */
  protected int engineGetMacLength() {
    // Under late instantiation no Mac exists before engineInit. This method and the ones below
    // report that state rather than fail with a NullPointerException.
    if (mac_ == null) {
      throw new IllegalStateException("Mac not initialized");
    }
    return mac_.getMacLength();
  }

  /**
   * @see MacSpi#engineUpdate(byte)
   * @param input See super method.
   */
  protected void engineUpdate(byte input) {
    if (mac_ == null) {
      throw new IllegalStateException("Mac not initialized");
    }
    mac_.update(input);
  }

  /**
   * @see MacSpi#engineUpdate(byte[], int, int)
   * @param input See super method.
   * @param offset See super method.
   * @param len See super method.
   */
  protected void engineUpdate(byte[] input, int offset, int len) {
    if (mac_ == null) {
      throw new IllegalStateException("Mac not initialized");
    }
    mac_.update(input, offset, len);
  }

  /**
   * Mac.update consumes the buffer's remaining bytes and advances its position to its limit.
   */
  protected void engineUpdate(ByteBuffer bytebuffer) {
    if (mac_ == null) {
      throw new IllegalStateException("Mac not initialized");
    }
    mac_.update(bytebuffer);
  }

  /**
   * @see MacSpi#engineDoFinal()
   * @return See super method.
   */
  protected byte[] engineDoFinal() {
    if (mac_ == null) {
      throw new IllegalStateException("Mac not initialized");
    }
    return mac_.doFinal();
  }

  /**
   * @see MacSpi#engineReset()
   */
  protected void engineReset() {
    if (mac_ == null) {
      throw new IllegalStateException("Mac not initialized");
    }
    mac_.reset();
  }

}
