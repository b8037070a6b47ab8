package iaik.xml.crypto.alg.transform;

import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.functions.FuncExtFunction;

/**
 * This is a secured transformer for XPath2 transforms.
 * It disables all extensions and custom function calls.
 */
final class SecTrans extends TransformerImpl {

  /**
   * Constructor SecTrans
   *
   * @param transformer
   * @throws TransformerConfigurationException
   */
  SecTrans(TransformerImpl transformer) throws TransformerConfigurationException {
    // The same stylesheet runs, with the extension hooks below overridden.
    super(transformer.getStylesheet());
  }

  /**
   * Every xsl:element-available() call returns "false"
   *
   * @param namespace
   * @param unqualifiedName
   * @return ever false
   */
  @Override
  public boolean elementAvailable(String namespace, String unqualifiedName) throws TransformerException {
    // This returns false rather than throwing, so stylesheets that test for an element take their
    // fallback branch instead of aborting.
    return false;
  }

  /**
   * Every function-available() call throws an {@link TransformerException}
   *
   * @param namespace
   * @param extensionName
   * @return nothing
   */
  @Override
  public boolean functionAvailable(String namespace, String extensionName) throws TransformerException {
    // Even probing for a function aborts the transform, so no extension can be detected and then
    // called.
    throw new TransformerException("Extensions are insecure: " + namespace + ":" + extensionName);
  }

  /**
   * Every call throws an {@link TransformerException}
   *
   * @param namespace
   * @param extensionName
   * @param argsObj
   * @param methodKey
   * @return nothing
   */
  @Override
  public Object extFunction(String namespace, String extensionName, Vector argsObj, Object methodKey) throws TransformerException {
    // Both extFunction overloads throw, so neither call path into an extension can run.
    throw new TransformerException("Extensions are insecure" + namespace + ":" + extensionName);
  }

  /**
   * Every call throws an {@link TransformerException}
   *
   * @param extFunction
   * @param argsObj
   * @return nothing
   */
  @Override
  public Object extFunction(FuncExtFunction extFunction, Vector argsObj) throws TransformerException {
    throw new TransformerException("Extensions are insecure " + extFunction.getNamespace() + ":" + extFunction.getFunctionName());
  }
}
