package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class HMACSHA1ProxyMac extends HMACProxyMac {
	
	/**
	 * HMAC-SHA1 delegate; full output 160 bits, shortest allowed truncation 80 bits.
	 */
	public HMACSHA1ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getMacName() {
		return "HMAC/SHA";
	}

	protected int getDefaultOutputLength() {
		return 160;
	}

}
