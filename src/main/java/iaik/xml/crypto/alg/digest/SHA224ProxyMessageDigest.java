package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA224ProxyMessageDigest extends ProxyMessageDigest {
	
	/**
	 * Delegates SHA224 hashing to a provider chosen by ProxyMessageDigest.
	 */
	public SHA224ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMessageDigestName() {
		return "SHA224";
	}
	
}
