package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Delegates MD5 hashing to a provider chosen by ProxyMessageDigest.
 */
public class MD5ProxyMessageDigest extends ProxyMessageDigest {
	
	public MD5ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMessageDigestName() {
		return "MD5";
	}
	
}
