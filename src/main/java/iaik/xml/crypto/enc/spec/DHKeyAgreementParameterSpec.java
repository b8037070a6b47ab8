package iaik.xml.crypto.enc.spec;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

/**
 * <p/> This class implements the <code>AgreementMethodParameterSpec</code> for Diffie-Hellman key
 * agreement with key-derivation. </p> 
 */
public final class DHKeyAgreementParameterSpec implements AgreementMethodParameterSpec {


    /**
     * The digest method to be applied on the shared secret to derive the key used for content encryption.
     */
    protected DigestMethod digestMethod_;


    /**
     * Constructs a new <code>DHKeyAgreementParameterSpec</code> for the given digest method.
     *
     * @param digestMethod the digest method to be applied on the shared secret to derive the key used for content encryption.
     *
     * @throws NullPointerException if parameter <code>digestMethod</code> is <code>null</code>.
     */
    public DHKeyAgreementParameterSpec(DigestMethod digestMethod) {

        // Rejecting null here means getDigestMethod returns whatever non-null value was given at
        // construction.
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null.");
        }

        // Stored by reference; the spec holds the caller's DigestMethod instance.
        digestMethod_ = digestMethod;

    }


    /**
     * Returns the digest method.
     *
     * @return the digest method.
     */
    public DigestMethod getDigestMethod() {
        return digestMethod_;
    }


}
