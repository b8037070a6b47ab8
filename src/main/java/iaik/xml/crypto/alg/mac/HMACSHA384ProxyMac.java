package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class HMACSHA384ProxyMac extends HMACProxyMac {
	
	/**
	 * HMAC-SHA384 delegate; full output 384 bits, shortest allowed truncation 192 bits.
	 */
	public HMACSHA384ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected int getDefaultOutputLength() {
		return 384;
	}

	protected String getMacName() {
		return "HmacSHA384";
	}

}
