package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class HMACSHA256ProxyMac extends HMACProxyMac {
	
	/**
	 * HMAC-SHA256 delegate; full output 256 bits, shortest allowed truncation 128 bits.
	 */
	public HMACSHA256ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected int getDefaultOutputLength() {
		return 256;
	}

	protected String getMacName() {
		return "HmacSHA256";
	}

}
