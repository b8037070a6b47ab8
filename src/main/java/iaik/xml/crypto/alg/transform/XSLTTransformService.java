/*
 * Implements the XSLT transform. Parameters are either an XSLTTransformParameterSpec or a
 * one-element list holding an XSLTTransformParameterImpl, and each form is derived from the other
 * on demand, as in the XPath service. transform first reduces node-set input to octets, using the
 * input's own expansion method or else a Canonical XML TransformService. It then runs those octets
 * through the Transformer from secureTransformer, compiled from the stylesheet node with a URI
 * resolver over the context's dereferencer. The output is buffered and returned as new
 * octet-stream data that keeps the input's URI and MIME type.
 */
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

import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.Node;

public class XSLTTransformService extends TransformServiceImpl {

  /**
   * Minimal JRE version whose built-in XSLTC supports secure processing.
   */
  private static final String JDK_1_5_0_12 = "1.5.0_12".intern();

  XSLTTransformParameterSpec spec_;

  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() + " requires parameters.");
    }

    // Any other spec type fails this cast with ClassCastException.
    spec_ = (XSLTTransformParameterSpec) params;
  }

  XSLTTransformParameterImpl param_;

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    if (params.size() == 1 && params.get(0) instanceof XSLTTransformParameterImpl) {
      param_ = (XSLTTransformParameterImpl) params.get(0);
      // The stylesheet node is wrapped in a DOMStructure so later code can cast getStylesheet back
      // and take its node.
      spec_ = new XSLTTransformParameterSpec(new DOMStructure(param_.getStylesheet()));
    } else if (params.size() == 0) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() + " requires parameters.");
    } else {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by " +
          "CanonicalizationMethod " + getAlgorithm() + ".");
    }
  }

  public List getAlgorithmParameters() {
    if (param_ == null) {
      // Assumes the spec's stylesheet is a DOMStructure; any other XMLStructure throws
      // ClassCastException here and in transform.
      param_ = new XSLTTransformParameterImpl(((DOMStructure) spec_.getStylesheet()).getNode());
    }
    List ret = new ArrayList(1);
    ret.add(param_);
    return ret;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  /**
   * Compiles the stylesheet and tries to enable secure processing on the factory. A Xalan
   * transformer is wrapped in SecTrans. The JDK's built-in transformer is returned as is, but only
   * after a Java version check when the JDK's parsers are in use.
   */
  public static Transformer secureTransformer(URIResolverImpl resolver, DOMSource stylesheet, XMLCryptoContext context) throws TransformerConfigurationException, TransformException {
    TransformerFactory transformerFactory = TransformerFactory.newInstance();

    // Rethrowing every report makes any warning while compiling the stylesheet abort
    // newTransformer instead of only being logged.
    transformerFactory.setErrorListener(new ErrorListener() {
      public void warning(TransformerException e) throws TransformerException {
        throw e;
      }

      public void error(TransformerException e) throws TransformerException {
        throw e;
      }

      public void fatalError(TransformerException e) throws TransformerException {
        throw e;
      }
    });
    Transformer transformer = null;

    // setFeature is looked up reflectively on the factory's runtime class. Any Throwable, whether
    // the method is missing or the feature is rejected, is swallowed, and the factory keeps its
    // defaults.
    try {
      // Apply Xalan secure transform.
      // Enable secure processing.
      Method m = transformerFactory.getClass().getMethod("setFeature", new Class[] {
          String.class, boolean.class
      });
      // true --> enables secure ... ; false --> disables secure ...
      m.invoke(transformerFactory, new Object[] {
          "http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE
      });
    } catch (Throwable e) {
      //not supported.
      OutputStreamWriter out1 = Debug.getOutputStreamWriterFrom(context);
      // A null writer means no debug output is configured. A failed write only goes to the
      // top-level log and never aborts the build.
      if (out1 != null) {
        try {
          out1.write("\nEnabling feature \"" + "http://javax.xml.XMLConstants/feature/secure-processing" + "\" for XALAN not possible." +
              "\nUsing alternative security mechanism.");
          out1.flush();
        } catch (IOException ioe) {
          Debug.topLevelLog("Failed to write to debug output stream. " + ioe.getMessage());
        }
      }
    }

    // Set before newTransformer so that imports and includes in the stylesheet are resolved
    // through the resolver during compilation.
    transformerFactory.setURIResolver(resolver);

    transformer = transformerFactory.newTransformer(stylesheet);

    //The JDK's internal transformer lives in a com.sun package.
    if (!transformer.getClass().getName().startsWith("com.sun")) {
      //Using Xalan.
      transformer = new SecTrans((TransformerImpl) transformer);
    } else {
      //Using INTERNAL transformer.
      //XSLTC secure feature is supported from Version 1_5_0_12 on.
      String javaVersion = XSecProvider.getSysProperty("java.version");

      boolean isUseJDK = XSecProvider.useJDKsXercesXalan();
      // compareTo is a plain string comparison: "1.5.0_11" sorts below "1.5.0_12" and is rejected,
      // while "1.6.0" sorts above it and passes. The check applies only when useJDKsXercesXalan is
      // true.
      if (isUseJDK && javaVersion.compareTo(JDK_1_5_0_12) < 0) {
        throw new TransformException("XSLTC's secure processing feature is not working in versions supplied with jre before " + JDK_1_5_0_12 + " . Please Update your Java Version from currently " + javaVersion + "to at least " + JDK_1_5_0_12);
      }
    }
    return transformer;
  }

  public Data transform(Data data, XMLCryptoContext xCryptContext) throws TransformException {
    // Node-set data that can expand itself produces its own octet stream, and the canonicalization
    // path below is skipped.
    if (data instanceof NodeSetData2OctetStreamDataExpatiator) {
      data = ((NodeSetData2OctetStreamDataExpatiator) data).expatiateNodeSetData2OctetstreamData(xCryptContext, false);
    } else if (data instanceof NodeSetData) {
      // Plain node sets are serialized with Canonical XML 1.0 without comments before the
      // stylesheet sees them.
      String defaultCanonicalization = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"; //set xml-c14n2001
      Provider delegPro = null;
      try {
        // The NoSuchAlgorithmException is carried by an anonymous TransformException that reports
        // it through getCause.
        delegPro = XSecProvider.getDelegationProvider("TransformService." + defaultCanonicalization, null);
      } catch (final NoSuchAlgorithmException e) {
        throw new TransformException() {
          public Throwable getCause() {
            return e;
          }
        };
      }
      // Provider order: the delegation provider for this algorithm, then this service's own
      // provider, then the default JCA lookup.
      if (delegPro == null) {
        delegPro = getProvider();
      }
      TransformService ts;

      if (delegPro != null) {
        try {
          // If the chosen provider has no such service, the lookup falls back to any registered
          // provider. Failure there becomes a TransformException.
          ts = TransformService.getInstance(defaultCanonicalization, "DOM", delegPro);
        } catch (NoSuchAlgorithmException ex) {
          //delegation provider not registered or has no c14n available. --> use default.
          try {
            ts = TransformService.getInstance(defaultCanonicalization, "DOM");
          } catch (NoSuchAlgorithmException e) {
            throw new TransformException("Delegation provider not registered, any more.", e);
          }
        }
      } else {
        try {
          ts = TransformService.getInstance(defaultCanonicalization, "DOM");
        } catch (NoSuchAlgorithmException e) {
          throw new TransformException("Delegation provider not registered, any more.", e);
        }
      }

      // The canonicalization result is cast to OctetStreamData; any other result type throws
      // ClassCastException.
      data = (OctetStreamData) ts.transform(data, xCryptContext);
    }
    // Data that is neither octets nor a node set, including a failed expansion, ends in the
    // ClassCastException below.
    if (data instanceof OctetStreamData) {
      OctetStreamData osData = (OctetStreamData) data;
      InputStream xml = osData.getOctetStream();
      Node n = ((DOMStructure) spec_.getStylesheet()).getNode();

      // The context's dereferencer is preferred. The resolver is also given the stylesheet's owner
      // document.
      URIDereferencer dereferencer = xCryptContext.getURIDereferencer() != null ? xCryptContext.getURIDereferencer() : new URIDereferencerImpl();
      URIResolverImpl resolver = new URIResolverImpl(dereferencer, xCryptContext, n.getOwnerDocument());

      // use the given stylesheet as Source
      DOMSource source = new DOMSource(n);

      // the result of the stylesheet will go into this one
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try {
        Transformer transformer = secureTransformer(resolver, source, xCryptContext);

        //replace ErrorListener with custom secure one since transformers's default one just write out warnings and do not throw Exc.
        transformer.setErrorListener(new ErrorListener() {
          public void warning(TransformerException e) throws TransformerException {
            throw e;
          }

          public void error(TransformerException e) throws TransformerException {
            throw e;
          }

          public void fatalError(TransformerException e) throws TransformerException {
            throw e;
          }
        });

        // Set on the transformer too, so document() calls made while the stylesheet runs also go
        // through the resolver.
        transformer.setURIResolver(resolver);

        //if line separator is set by the user
        try {
          // The context property's value goes through toString and is passed to Xalan's
          // line-separator output property. A transformer that rejects that property raises
          // IllegalArgumentException, which is wrapped.
          Object lSep = xCryptContext.getProperty("iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");
          if (lSep != null) {
            transformer.setOutputProperty("{http://xml.apache.org/xalan}line-separator", lSep.toString());
          }
        } catch (IllegalArgumentException e) {
          throw new TransformException(e);
        }

        // The input octets are parsed as a stream source, and the whole result is written into the
        // in-memory buffer before anything is returned.
        transformer.transform(new StreamSource(xml), new StreamResult(baos));
      } catch (TransformerConfigurationException e) {
        throw new TransformException(e);
      } catch (TransformerException e) {
       // When the message mentions "end of file", a hint about empty input is appended and the
       // original exception is kept as the cause.
       if (e.getMessage().indexOf("end of file") != -1) {
         throw new TransformException(e.getMessage() + " Might be caused by empty input to the XSLT transform.", e);
       } else {
        throw new TransformException(e);
       }
      }

      // The buffered output becomes a fresh stream; URI and MIME type are copied from the input
      // octet data.
      return new OctetStreamData(new ByteArrayInputStream(baos.toByteArray()), osData.getURI(), osData.getMimeType());
    } else {
      throw new ClassCastException("The data type is not compatible with this " + getClass().getName() + ".");
    }
  }

}
