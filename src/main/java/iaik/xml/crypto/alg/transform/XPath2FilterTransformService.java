/*
 * Implements the XPath Filter 2.0 transform: a list of XPath expressions, each tagged intersect,
 * subtract or union, is applied to the input nodes by XPathFilter2Sieve, and the result is
 * returned as a DOM node set. Parameters arrive either as an XPathFilter2ParameterSpec through the
 * API or as XPath2ParameterImpl elements parsed from XML. Each path fills spec_ and, directly or
 * lazily, params_, so transform can read the expressions from the spec and each parameter's node
 * from the list.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPath2ParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathFilter2Sieve;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

/**
 * XPath2 transform service provider.
 */
public class XPath2FilterTransformService extends TransformServiceImpl
{
  private XPathFilter2ParameterSpec spec_;
  /**
   * Holds the parameter objects in the same order as the spec's XPath list; transform relies on
   * that order to pair each expression with its node.
   */
  private List params_;

  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() + " requires parameters.");
    }
    // A spec of another type throws ClassCastException, which TransformServiceImpl.init converts.
    spec_ = (XPathFilter2ParameterSpec) params;
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException
  {
    List xpathTypes = new ArrayList();
    // Every entry must be an XPath2ParameterImpl; a failed cast is caught per entry so that the
    // error names this class instead of escaping as a plain ClassCastException.
    for (Iterator it = params.iterator(); it.hasNext();) {
      XPath2ParameterImpl param;
      try {
        param = (XPath2ParameterImpl) it.next();
      } catch (ClassCastException e) {
        throw new InvalidAlgorithmParameterException("Invalid AlgorithmParameter supplied for " + this.getClass().getName() + ".");
      }
      String xpath = param.getXpath();
      String filterStr = param.getFilter();
      XPathType.Filter filter;
      // The filter value is matched exactly and case-sensitively: "subtract" maps to SUBTRACT,
      // while "Subtract" or a missing value is rejected.
      if ("intersect".equals(filterStr)) {
        filter = XPathType.Filter.INTERSECT;
      } else if ("subtract".equals(filterStr)) {
        filter = XPathType.Filter.SUBTRACT;
      } else if ("union".equals(filterStr)) {
        filter = XPathType.Filter.UNION;
      } else {
        throw new InvalidAlgorithmParameterException("Invalid AlgorithmParameter supplied for " +
            this.getAlgorithm() +
            ". Filter must be one of 'intersect', 'subtract', 'union'");
      }
      XPathType xpathType = new XPathType(xpath, filter);
      xpathTypes.add(xpathType);
    }
    spec_ = new XPathFilter2ParameterSpec(xpathTypes);
    // The original parameter objects are kept so that getAlgorithmParameters returns them
    // unchanged and their DOM nodes reach transform.
    params_ = params;
  }

  public List getAlgorithmParameters()
  {
    // Only a spec set through the API takes this path: one parameter object is built per XPathType
    // in list order and cached, so later calls return the same list.
    if (params_ == null) {
      List xpathList = spec_.getXPathList();
      Iterator it = xpathList.iterator();
      params_ = new ArrayList(xpathList.size());
      while (it.hasNext()) {
        XPathType type = (XPathType) it.next();
        params_.add(new XPath2ParameterImpl(type));
      }
    }
    return params_;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.spec.TransformParameterSpec#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec()
  {
    return spec_;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data data, XMLCryptoContext xmlCryptoContext)
      throws TransformException
  {
    Iterator nodes;
    if (data instanceof OctetStreamData) {
      nodes = parse((OctetStreamData) data, xmlCryptoContext);
    } else if (data instanceof NodeSetData) {
      nodes = ((NodeSetData) data).iterator();
    } else {
      throw new ClassCastException("The data type is not compatible with this " +
          this.getClass().getName() + ".");
    }
    // Collects one entry per parameter, in list order, giving the sieve the node each expression
    // belongs to. The context is cast to DOMCryptoContext, so a context of another type fails with
    // ClassCastException.
    List hereNodes = new ArrayList();
    for (Iterator it = getAlgorithmParameters().iterator(); it.hasNext();) {
      XPath2ParameterImpl param = (XPath2ParameterImpl) it.next();
      hereNodes.add(param.getNode());
    }
    XPathFilter2Sieve sieve;
    try {
      sieve = new XPathFilter2Sieve(nodes, spec_.getXPathList(), hereNodes, (DOMCryptoContext) xmlCryptoContext);
    } catch (XPathException e) {
      throw new TransformException(e);
    }
    return new DOMNodeSetData(sieve);
  }

}
