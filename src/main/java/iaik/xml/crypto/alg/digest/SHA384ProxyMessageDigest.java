package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA384ProxyMessageDigest extends ProxyMessageDigest {
	
	/**
	 * Delegates SHA384 hashing to a provider chosen by ProxyMessageDigest.
	 */
	public SHA384ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMessageDigestName() {
		return "SHA384";
	}
	
}
