package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class HMACRipeMD160ProxyMac extends HMACProxyMac {
	
	/**
	 * HMAC-RIPEMD160 delegate; full output 160 bits, shortest allowed truncation 80 bits.
	 */
	public HMACRipeMD160ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected int getDefaultOutputLength() {
		return 160;
	}

	protected String getMacName() {
		return "HmacRipeMd160";
	}

}
