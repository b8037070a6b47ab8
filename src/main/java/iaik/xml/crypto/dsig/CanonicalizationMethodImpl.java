package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * Canonicalization method that hands all transform work to a DOM TransformService looked up by the
 * algorithm URI and kept in service_.
 */
public class CanonicalizationMethodImpl extends TransformImpl implements CanonicalizationMethod {
  /**
   * Algorithm Identifier: C14N 1.1 (inclusive)
   */
  public static final String C14n11_INCLUSIVE = "http://www.w3.org/2006/12/xml-c14n11";

  /**
   * Algorithm Identifier: C14N 1.1 (inclusive) with comments
   */
  public static final String C14n11_INCLUSIVE_WITH_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11#WithComments";

  /**
   * Creates a JCPCXMLSecurity CanonicalizationMethodImpl object.
   * 
   * @param algorithm
   *          the algorithm URI.
   * @param params
   *          the algorithm parameter specification
   * @param delegationProvider
   *          the foreign provider to which to delegate the object creation,
   *          or <code>null</code> if no provider is given or the contained
   *          crypto services should be used.
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not found.
   * @throws InvalidAlgorithmParameterException
   *           if <code>params</code> contains illegal parameters.
   */
  public CanonicalizationMethodImpl(String algorithm, TransformParameterSpec params, Provider delegationProvider) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // A null algorithm is reported as NullPointerException, not as NoSuchAlgorithmException.
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }

    try {
      algorithm_ = new URI(algorithm);
    } catch (URIException ex) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
    }

    // The configured delegation provider name for "TransformService.<uri>"; when none is
    // configured, the default lookup below is used.
    String provName = XSecProvider.getDelegationProvider("TransformService." + algorithm_.toString());

    if (provName != null) {
      // When the configured name is "XSECT" and the caller passed a Provider, that Provider object
      // is used directly. Otherwise the name is resolved, and an unregistered name becomes
      // NoSuchAlgorithmException.
      if (delegationProvider != null && provName.equals("XSECT")) {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM", delegationProvider);
      } else {
        try {
          service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provName);
        } catch (NoSuchProviderException ex) {
          throw new NoSuchAlgorithmException("Delegation to non existing provider: " + ex.getMessage());
        }
      }
    } else {
      service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
    }

    // The service may reject params here with InvalidAlgorithmParameterException.
    service_.init(params);
  }

  public CanonicalizationMethodImpl(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException,
                                                                                     InvalidAlgorithmParameterException {
    this(algorithm, params, null);
  }

  /**
   * Creates a JCPCXMLSecurity CanonicalizationMethodImpl object.
   * 
   * @param algorithm
   *          the algorithm URI.
   * @param params
   *          the algorithm parameter specification
   * @throws NoSuchAlgorithmException
   *           if the algorithm is not found.
   * @throws InvalidAlgorithmParameterException
   *           if <code>params</code> contains illegal parameters.
   */
  public CanonicalizationMethodImpl(String algorithm, DOMStructure params) throws NoSuchAlgorithmException,
                                                                          InvalidAlgorithmParameterException {
    super(algorithm, params);

    // The superclass accepts any DOM transform service, so one that cannot act as a
    // CanonicalizationMethod is rejected here.
    if ( !(service_ instanceof CanonicalizationMethod)) {
      throw new NoSuchAlgorithmException("Cannot find algorithm '" + algorithm_.toString() + "' for mechanism type 'DOM'.");
    }
  }

  /**
   * Creates a JCPCXMLSecurity CanonicalizationMethodImpl object.
   * 
   * @param context
   *          the context containing the current signature.
   * @param node
   *          the corresponding DOM node.
   * @throws MarshalException
   *           if unmarshaling fails.
   */
  public CanonicalizationMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // unmarshal must run first because it sets algorithm_, which the lookup below needs.
    unmarshal(context);

    try {
      Provider provider = XSecProvider.getDelegationProvider("TransformService." + algorithm_.toString(), null);
      if (provider != null) {
        // If the runtime lacks the getInstance overload that takes a Provider object,
        // NoSuchMethodError is caught and the lookup is retried by provider name.
        try {
          service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provider);
        } catch (NoSuchMethodError ex) {
          // fall back to looking up the provider by its name
          try {
            service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provider.getName());
          } catch (final NoSuchProviderException ex2) {
            // This exception is built without a cause, so getCause is overridden to expose ex2.
            throw new NoSuchAlgorithmException() {
              public Throwable getCause() {
                return ex2;
              }
            };
          }
        }
      } else {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
      }

      service_.init(this, context);
    } catch (final NoSuchAlgorithmException ex) {
      // This constructor declares only MarshalException, so lookup and init failures are wrapped
      // and keep the original as cause.
      throw new MarshalException(ex) {
        public Throwable getCause() {
          return ex;
        }
      };
    } catch (final InvalidAlgorithmParameterException ex) {
      throw new MarshalException(ex) {
        public Throwable getCause() {
          return ex;
        }
      };
    }
  }

  public String getLocalName() {
    return "CanonicalizationMethod";
  }
}
