package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Delegates DSA key conversion to a provider chosen by ProxyKeyFactory.
 */
public class DSAProxyKeyFactory extends ProxyKeyFactory {
	
	public DSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getKeyFactoryName() {
		return "DSA";
	}
	
}
