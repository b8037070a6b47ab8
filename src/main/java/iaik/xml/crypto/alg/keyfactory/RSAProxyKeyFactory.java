package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class RSAProxyKeyFactory extends ProxyKeyFactory {
	
	/**
	 * Delegates RSA key conversion to a provider chosen by ProxyKeyFactory.
	 */
	public RSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getKeyFactoryName() {
		return "RSA";
	}
	
}
