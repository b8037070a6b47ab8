/*
 * Names MD5withRSA as the algorithm that the inherited proxy looks up and then forwards signing
 * and verifying to.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class RSAMD5ProxySignature extends ProxySignature {

    public RSAMD5ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
        super();
    }

    @Override
    protected String getSignatureName() {
        // Looked up as "Signature.MD5withRSA" at the delegation provider, or through the default
        // provider lookup if none is returned.
        return "MD5withRSA";
    }
}
