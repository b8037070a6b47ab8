package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA512ProxyMessageDigest extends ProxyMessageDigest {
	
	/**
	 * Delegates SHA512 hashing to a provider chosen by ProxyMessageDigest.
	 */
	public SHA512ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMessageDigestName() {
		return "SHA512";
	}
	
}
