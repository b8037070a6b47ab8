package iaik.xml.crypto.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * This is the abstract SignatureMethod implementation.
 */
public abstract class AbstractSignatureMethodImpl extends AlgorithmMethodImpl
  implements SignatureMethod {

  /**
   * Creates an <code>AbstractSignatureMethodImpl</code> with the specified
   * signature algorithm URI and algorithm-specific parameters.
   *
   * @param algorithm the signature algorithm URI (may not be
   *   <code>null</code>)
   * @param params the algorithm-specific parameters (may be <code>null</code>)
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   *   by this implementation
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   */
  public AbstractSignatureMethodImpl (String algorithm,
                                      SignatureMethodParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
      super(algorithm, params);
  }

  public AbstractSignatureMethodImpl (DOMCryptoContext context, Node node)
    throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    unmarshal(context);
  }

  public String getLocalName () {
    return "SignatureMethod";
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public abstract boolean validateSignatureValue(XMLCryptoContext context,
                                                 Key key,
                                                 byte[] signatureValue,
                                                 InputStream input)
    throws XMLSignatureException, IOException;

  public abstract byte[] calculateSignatureValue(XMLCryptoContext context,
                                                 Key key,
                                                 InputStream input)
    throws XMLSignatureException, IOException;

}
