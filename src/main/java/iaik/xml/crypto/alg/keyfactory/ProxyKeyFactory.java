package iaik.xml.crypto.alg.keyfactory;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Forwards key operations to a KeyFactory from the delegation provider, or from the default lookup
 * when none is configured.
 */
public abstract class ProxyKeyFactory extends KeyFactorySpi {
	
	protected KeyFactory keyfac_;
	
	public ProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
		if (!XSecProvider.lateAlgorithmProxyInstantiation())
			getInstanceUncaught(null);
	}
	
	protected void getInstanceUncaught(XSecProvider.Purpose purpose) 
		throws NoSuchAlgorithmException, NoSuchProviderException {
		
		String algName = getKeyFactoryName(); 
		Provider provider = XSecProvider.getDelegationProvider("KeyFactory." + algName, purpose);
		
		if (provider != null) {
			try {
				keyfac_ = KeyFactory.getInstance(algName, provider);
			} catch (NoSuchMethodError e) {
				// fall back to lookup by provider name
				keyfac_ = KeyFactory.getInstance(algName, provider.getName());
			}
		}

		if (keyfac_ == null) {
			keyfac_ = KeyFactory.getInstance(algName);
		}
		
	}

	protected void getInstance(XSecProvider.Purpose purpose) {
		
		if (keyfac_ != null)
			return; 

		try {
			getInstanceUncaught(purpose);
		} catch (final NoSuchProviderException e) {
			// getCause is overridden, not passed to the constructor, so callers can still reach
			// the checked exception.
			throw new RuntimeException("Delegation provider not registered, any more.") {
				public Throwable getCause() {
					return e;
				}
			};
		} catch (final NoSuchAlgorithmException e) {
			// Here the message is the lookup failure's own message, unlike the provider case
			// above.
			throw new RuntimeException(e.getMessage()) {
				public Throwable getCause() {
					return e;
				}
			};
		}
		
	}

	protected abstract String getKeyFactoryName();

	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		// Lazy resolution for the public purpose here and the private one below; null elsewhere.
		if (keyfac_ == null) 
			getInstance(XSecProvider.Purpose.KeyFactoryPurpose.PUBLIC);
		return keyfac_.generatePublic(keySpec);
	}

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keyfac_ == null) 
			getInstance(XSecProvider.Purpose.KeyFactoryPurpose.PRIVATE);
		return keyfac_.generatePrivate(keySpec);
	}

	protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
		if (keyfac_ == null) 
			getInstance(null);
		return keyfac_.getKeySpec(key, keySpec);
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (keyfac_ == null) 
			getInstance(null);
		return keyfac_.translateKey(key);
	}
	
}
