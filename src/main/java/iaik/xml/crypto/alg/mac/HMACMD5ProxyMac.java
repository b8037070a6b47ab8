package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * HMAC-MD5 delegate; full output 128 bits, shortest allowed truncation 80 bits.
 */
public class HMACMD5ProxyMac extends HMACProxyMac {
	
	public HMACMD5ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMacName() {
		return "HmacMD5";
	}

	protected int getDefaultOutputLength() {
		return 128;
	}
	
}
