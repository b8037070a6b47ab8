package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.dsig.URIResolverImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * java.xml.crypto.dsig.TransformService implementation for the
 * XSLT transform.
 * This class can only be used within the JDKs XSLTC. If you use
 * a different TransformerFactory you will get an appropriate
 * TransformException.
 */
public class XSLTTransformServiceJDK extends TransformServiceImpl
{


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  C L A S S   P R I V A T E   V A R I A B L E S
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


  private static final String JDK_1_5_0_12 = "1.5.0_12".intern();


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  I N S T A N C E   P R I V A T E   V A R I A B L E S
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

 /**
   * ParameterSpec of Transform.
   */
  XSLTTransformParameterSpec spec_;

 /**
   * Transform parameter of the current Transform,
   */
  XSLTTransformParameterImpl param_;


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  C O N S T R U C T O R
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


 /**
  * Constructs an instance of XSLTTransformServiceJDK.
  */
  public XSLTTransformServiceJDK ()
  { ; }


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  G E T T E R  &  S E T T E R  M E T H O D S   ( i n t e r n a l )
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


  protected void setParameterSpec(
    AlgorithmParameterSpec spec)
    throws InvalidAlgorithmParameterException
  {
    if (spec == null) {
      throw new InvalidAlgorithmParameterException(
        "Transform "+getAlgorithm()+" requires parameters.");
    }
    // A spec of any type other than XSLTTransformParameterSpec throws ClassCastException here.
    spec_ = (XSLTTransformParameterSpec) spec;
 }


  protected void setParameterSpec ( List params)
    throws InvalidAlgorithmParameterException
  {
    // Exactly one XSLTTransformParameterImpl is accepted. An empty list reports missing
    // parameters, and every other list reports unsupported parameters.
    if (params.size() == 1) {
      if (params.get(0) instanceof XSLTTransformParameterImpl)
      {
        param_ = (XSLTTransformParameterImpl) params.get(0);
        spec_ = new XSLTTransformParameterSpec (new DOMStructure(param_.getStylesheet()));
        return;
      }
    } 
    if (params.size() == 0) {
      throw new InvalidAlgorithmParameterException(
        "Transform "+getAlgorithm()+" requires parameters.");
    }
    throw new InvalidAlgorithmParameterException(
      "AlgorithmParameters not supported by CanonicalizationMethod "+getAlgorithm()+".");
  }


  public List getAlgorithmParameters()
  {
   // Built lazily from the spec's stylesheet node, so spec_ must already be set and must hold a
   // DOMStructure. Each call returns a new list that shares the same param_.
   if (param_ == null) {
      param_ = new XSLTTransformParameterImpl(
        ((DOMStructure)spec_.getStylesheet()).getNode());
    }
    List params = new ArrayList(1);
    params.add (param_);
    return params;
 }


 public AlgorithmParameterSpec getParameterSpec()
  {
    return spec_;
 }



  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  I N T E R N A L  H E L P E R  M E T H O D S
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


 /**
  * Returns a secure Transformer for this <code>TransformService</code> implementation.
  * The TransformerFactory is taken and setting a secure processing feature is
  * tried.
  *
  * @param resolver the URI resolver to be used
  * @param stylesheet the stylesheet as a DOMSource
  * @param context the context used for debug output
  * @return the transformer
  * @exception TransformerConfigurationException
  * @exception TransformException to be thrown if the used Transformer is not the
  * JDKs XSLTC or the installed Java version is older than 1.5.0_12
  */
  public static Transformer secureTransformer(
    URIResolverImpl resolver,
    DOMSource stylesheet, XMLCryptoContext context)
   throws TransformerConfigurationException, TransformException {
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    // All three callbacks rethrow, so warnings abort stylesheet compilation just like errors do.
    transformerFactory.setErrorListener(new ErrorListener() {

      public void warning (TransformerException te)
       throws TransformerException {
        throw te;
      }


      public void error (TransformerException te)
       throws TransformerException {
        throw te;
      }


      public void fatalError (TransformerException te)
       throws TransformerException {
        throw te;
      }
    });
    
    // Try to enable the secure processing feature via reflection,
    // since not every TransformerFactory supports setFeature.
    // If it fails, this is only logged to the debug output.
    Transformer transformer = null;
    // Any Throwable here, including a missing method or a refusal by the factory, is only written
    // to the debug output. The transformer is still built without the feature.
    try {
      Method setFeature = transformerFactory.getClass().getMethod(
        "setFeature", new Class[] {String.class, boolean.class});
      setFeature.invoke(transformerFactory, new Object[]{"http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE});
    } catch (Throwable ex) {
      OutputStreamWriter out = Debug.getOutputStreamWriterFrom(context);
      if (out != null) {
        try {
          out.write("\nEnabling feature \"http://javax.xml.XMLConstants/feature/secure-processing\" for XALAN not possible.\n"+
                  "Using alternative security mechanism.");
          out.flush();
        } catch (IOException ioe) {
          Debug.topLevelLog("Failed to write to debug output stream. "+ioe.getMessage());
        }
      }
    }
    transformerFactory.setURIResolver(resolver);
    transformer = transformerFactory.newTransformer(octets(transformerFactory, stylesheet));

    // Only transformers whose class name starts with "com.sun" are returned; any other
    // implementation ends in a TransformException after the stylesheet has already been compiled.
    if (transformer.getClass().getName().startsWith("com.sun")) {
      // in the case of XSLTC first check if a proper version is installed on this machine.
      // If the installed version is ok, XSLTC's secure processing mechanism will be used.
      String javaVersion = XSecProvider.getSysProperty("java.version");
      boolean useJdksXercesXalan = XSecProvider.useJDKsXercesXalan();

      // compareTo orders the strings lexicographically, so "1.4.2_19" sorts below "1.5.0_12" and
      // is rejected, while "1.6.0" sorts above it and passes. The check applies only when the
      // JDK's own Xerces/Xalan are in use.
      if (useJdksXercesXalan && javaVersion.compareTo(JDK_1_5_0_12) < 0) {
        throw new TransformException(
          "XSLTC's secure processing feature is not working in versions supplied with jre before "+
          JDK_1_5_0_12+" . "+
          "Please Update your Java Version from currently "+javaVersion+"to at least "+JDK_1_5_0_12);
      }
    } else {
      throw new TransformException (
        XSLTTransformServiceJDK.class.getName()+" is for use with JDKs XSLTC only. Try registering "+
        "XSLTTransformService with XSecProvider instead.");
    } 
    return transformer;
  }


  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  //  M E T H O D S   i m p l e m e n t a t i o n  o f  javax.xml.crypto.dsig.Transform
  //
  ///////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Transform the content of the specified <code>Data</code>.
   *
   * @param xmlSignatureInput content to be transformed
   * @param context the context of the signature
   * @return the transformed content
   * @exception TransformException if an error occurs.
   */
  public Data transform (
    Data xmlSignatureInput,
    XMLCryptoContext context
    ) throws TransformException
  {

    OctetStreamData osd=null;
    if (xmlSignatureInput instanceof NodeSetData2OctetStreamDataExpatiator)
    {
      NodeSetData2OctetStreamDataExpatiator expatiator = (NodeSetData2OctetStreamDataExpatiator)
        xmlSignatureInput;
      xmlSignatureInput = expatiator.expatiateNodeSetData2OctetstreamData(context,false);
    } else {
      // A plain node set is serialized with inclusive canonicalization. The XSLT transformer below
      // reads its input only as a byte stream.
      if (xmlSignatureInput instanceof NodeSetData)
      {
        String algorithm = CanonicalizationMethod.INCLUSIVE;
        Provider delegationProvider=null;

        try
        {
          delegationProvider = XSecProvider.getDelegationProvider(
            "TransformService."+algorithm, null);
        } catch (final NoSuchAlgorithmException ex)
        {
          // The anonymous subclass overrides getCause so the NoSuchAlgorithmException stays
          // reachable. This exception carries no message.
          throw new TransformException()
          {
            public Throwable getCause()
            {
              return ex;
            }
          };
        }
        TransformService transformService;
        // A provider found through delegation is tried first. If it does not offer the algorithm,
        // any registered provider is accepted.
        if (delegationProvider!=null)
        {
          try
          {
            transformService = TransformService.getInstance(algorithm,
              "DOM", delegationProvider);

          } catch (NoSuchAlgorithmException ex)
          {
            // if delegation provider does not host
            // canonicalization method, use any provider
            try
            {
              transformService = TransformService.getInstance(algorithm,
                "DOM");

            } catch (final NoSuchAlgorithmException ex2)
            {
              throw new TransformException("Delegation provider not registered, any more.")
              {
                public Throwable getCause()
                {
                  return ex2;
                }
              };
            }
          }
        } else
        {
          try
          {
            transformService = TransformService.getInstance(algorithm,
              "DOM");

          } catch (final NoSuchAlgorithmException ex)
          {
            throw new TransformException("Delegation provider not registered, any more.")
            {
              public Throwable getCause()
              {
                return ex;
              }
            };
          }
        }

        // The cast assumes inclusive canonicalization returns OctetStreamData. Any other result
        // type throws ClassCastException here.
        xmlSignatureInput = (OctetStreamData) transformService.transform(xmlSignatureInput, context);
      }
    }

    // Input that is neither node-set nor octet-stream data, and was not converted above, is
    // rejected with a ClassCastException rather than a TransformException.
    if (xmlSignatureInput instanceof OctetStreamData)
    {
     osd = (OctetStreamData) xmlSignatureInput;
    } else {
      throw new ClassCastException("The data type is not compatible with this "
        + this.getClass().getName() + ".");
    }


    InputStream xml = osd.getOctetStream();
    Node stylesheetElem = ((DOMStructure)spec_.getStylesheet()).getNode();
    // When the context has no dereferencer of its own, a new default one is used. The resolver
    // receives the stylesheet's owner document for resolving references made from the stylesheet.
    URIDereferencer dereferencer = context.getURIDereferencer() != null ? context.getURIDereferencer() : new URIDereferencerImpl();
    URIResolverImpl resolver = new URIResolverImpl(dereferencer, context, stylesheetElem.getOwnerDocument());
   // Create a source for the stylesheet to create a Transformer
    DOMSource stylesheet = new DOMSource(stylesheetElem);
    // Use a ByteArrayOutputStream to retrieve the result from the transform
    ByteArrayOutputStream result = new ByteArrayOutputStream();

    try {
      Transformer transformer = secureTransformer(resolver, stylesheet, context);
      // secureTransformer installed a rethrowing listener only on the factory. The transformer
      // gets its own so warnings raised during the transform also abort it.
      transformer.setErrorListener(new ErrorListener() {

      public void warning (TransformerException te)
       throws TransformerException {
        throw te;
      }


      public void error (TransformerException te)
       throws TransformerException {
        throw te;
      }


      public void fatalError (TransformerException te)
       throws TransformerException {
        throw te;
      }
    });
    transformer.setURIResolver(resolver);

    // set line separator (see JAVA API for javax.xml.transform Transform
    try
    {
      // Setting the context property to a value whose toString gives the separator controls line
      // breaks in the transform output.
      Object prop = context.getProperty("iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");

      if (prop!=null)
      {
        transformer.setOutputProperty("{http://xml.apache.org/xalan}line-separator",prop.toString());
      }

    } catch (Exception ex_)
    {
       // An output property the transformer does not recognize makes setOutputProperty throw
       // IllegalArgumentException, which is wrapped here.
       throw new TransformException(ex_);
    }



      // Transform the xml document to the result stream
      transformer.transform( new StreamSource(xml), new StreamResult(result));

    } catch (TransformerConfigurationException transformerConfigurationException) {
      throw new TransformException(transformerConfigurationException);
    } catch (TransformerException transformerException) {
      // here check for the so common "end of file" exception and have a better information for that case.
      if (transformerException.getMessage().indexOf("end of file") != -1) {
        throw new TransformException(transformerException.getMessage()
          + " Might be caused by empty input to the XSLT transform.", transformerException);
      } else {
        throw new TransformException(transformerException);
      }

    }

    // The whole result is buffered in memory. The new data keeps the input's URI and MIME type.
    ByteArrayInputStream input = new ByteArrayInputStream(result.toByteArray());

    return new OctetStreamData(input, osd.getURI(), osd.getMimeType());

  }



  ///////////////////////////////////////////////////////////////////////////////////////////
  //  class loading helpers
  ///////////////////////////////////////////////////////////////////////////////////////////

}
