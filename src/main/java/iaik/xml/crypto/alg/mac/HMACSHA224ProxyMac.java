package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class HMACSHA224ProxyMac extends HMACProxyMac {
	
	/**
	 * HMAC-SHA224 delegate; full output 224 bits, shortest allowed truncation 112 bits.
	 */
	public HMACSHA224ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected int getDefaultOutputLength() {
		return 224;
	}

	protected String getMacName() {
		return "HmacSHA224";
	}

}
