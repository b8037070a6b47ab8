package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class HMACSHA512ProxyMac extends HMACProxyMac {
	
	/**
	 * HMAC-SHA512 delegate; full output 512 bits, shortest allowed truncation 256 bits.
	 */
	public HMACSHA512ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected int getDefaultOutputLength() {
		return 512;
	}

	protected String getMacName() {
		return "HmacSHA512";
	}

}
