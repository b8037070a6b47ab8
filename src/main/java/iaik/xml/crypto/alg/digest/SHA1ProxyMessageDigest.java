package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA1ProxyMessageDigest extends ProxyMessageDigest {
	
	/**
	 * Delegates SHA1 hashing to a provider chosen by ProxyMessageDigest.
	 */
	public SHA1ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMessageDigestName() {
		return "SHA1";
	}
	
}
