package iaik.xml.crypto.alg.digest;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * Forwards every digest call to a MessageDigest looked up by name; subclasses only supply that
 * name.
 */
public abstract class ProxyMessageDigest extends MessageDigestSpi {
	
	protected MessageDigest digest_;
	
	protected ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		
		// With late instantiation the lookup waits for first use, and failures then surface as
		// runtime exceptions.
		if (!XSecProvider.lateAlgorithmProxyInstantiation())
			getInstanceUncaught(null);
	}
	
	protected void getInstanceUncaught(XSecProvider.Purpose purpose) 
		throws NoSuchAlgorithmException, NoSuchProviderException {
		
		String algName = getMessageDigestName(); 
		Provider provider = XSecProvider.getDelegationProvider("MessageDigest." + algName, purpose);
		
		if (provider != null) {
			try {
				digest_ = MessageDigest.getInstance(algName, provider);
			} catch (NoSuchMethodError e) {
				// fall back to lookup by provider name
				digest_ = MessageDigest.getInstance(algName, provider.getName());
			}
		}
		
		// No delegation provider configured: take the first installed provider offering the name.
		if (digest_ == null) {
			digest_ = MessageDigest.getInstance(algName);
		}
	}
	
	protected void getInstance(XSecProvider.Purpose purpose) {
		
		// Once a delegate exists it is kept; lookup never repeats.
		if (digest_ != null)
			return; 
		
		try {
			getInstanceUncaught(purpose);
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", e);
		}
	}

	protected abstract String getMessageDigestName();

	protected void engineReset() {
		// Each engine method resolves the delegate lazily, with a null purpose, before forwarding.
		if (digest_ == null) 
			getInstance(null); 
		digest_.reset();
	}

	protected byte[] engineDigest() {
		if (digest_ == null) 
			getInstance(null); 
		return digest_.digest();
	}

	protected void engineUpdate(byte input) {
		if (digest_ == null) 
			getInstance(null); 
		digest_.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		if (digest_ == null) 
			getInstance(null); 
		digest_.update(input, offset, len);
	}

	protected void engineUpdate(ByteBuffer input) {
		if (digest_ == null) 
			getInstance(null); 
		digest_.update(input);
	}

	protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
		if (digest_ == null) 
			getInstance(null); 
		return digest_.digest(buf, offset, len);
	}

	protected int engineGetDigestLength() {
		if (digest_ == null) 
			getInstance(null); 
		return digest_.getDigestLength();
	}
	
}
