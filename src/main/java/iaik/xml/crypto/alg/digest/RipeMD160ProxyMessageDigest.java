package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class RipeMD160ProxyMessageDigest extends ProxyMessageDigest {
	
	/**
	 * Delegates RIPEMD160 hashing to a provider chosen by ProxyMessageDigest.
	 */
	public RipeMD160ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMessageDigestName() {
		return "RIPEMD160";
	}
	
}
