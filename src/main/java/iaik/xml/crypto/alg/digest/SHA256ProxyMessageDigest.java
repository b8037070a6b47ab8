package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA256ProxyMessageDigest extends ProxyMessageDigest {
	
	/**
	 * Delegates SHA256 hashing to a provider chosen by ProxyMessageDigest.
	 */
	public SHA256ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMessageDigestName() {
		return "SHA256";
	}
	
}
