package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Delegates ECDSA key conversion to a provider chosen by ProxyKeyFactory.
 */
public class ECDSAProxyKeyFactory extends ProxyKeyFactory {
	
	public ECDSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected String getKeyFactoryName() {
		return "ECDSA";
	}
	
}
