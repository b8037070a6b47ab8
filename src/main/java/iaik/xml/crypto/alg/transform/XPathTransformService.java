/*
 * Implements an XPath filtering transform over XML node sets. Parameters arrive either as an
 * XPathFilterParameterSpec or as a one-element list holding an XPathParameterImpl, and both routes
 * leave spec_ set; param_ is set by the list route or filled in lazily by getAlgorithmParameters.
 * transform takes a node iterator, either parsed from octet-stream input or read straight from a
 * node set, wraps it in an XPathSieve built from the spec's expression and namespace map, and
 * returns it as a DOMNodeSetData.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPathParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathSieve;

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
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Node;

public class XPathTransformService extends TransformServiceImpl {

  XPathFilterParameterSpec spec_;

  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() + " requires parameters.");
    }

    // Any other spec type fails this cast with ClassCastException rather than
    // InvalidAlgorithmParameterException.
    spec_ = (XPathFilterParameterSpec) params;
  }

  XPathParameterImpl param_;

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // A one-element list holding some other type, or a list of two or more, falls through to the
    // final branch.
    if (params.size() == 1 && params.get(0) instanceof iaik.xml.crypto.dsig.spec.XPathParameterImpl) {
      param_ = (XPathParameterImpl) params.get(0);
      // The spec built here carries only the expression string taken from the parameter object.
      spec_ = new XPathFilterParameterSpec(param_.getXpath());
    } else if (params.size() == 0) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() + " requires parameters.");
    } else {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by " +
          "CanonicalizationMethod " + getAlgorithm() + ".");
    }
  }

  public List getAlgorithmParameters() {
    if (param_ == null) {
      // Precondition: a parameter spec has already been set, since spec_ is dereferenced to build
      // the parameter object.
      param_ = new XPathParameterImpl(spec_.getXPath(), spec_.getNamespaceMap());
    }
    List ret = new ArrayList(1);
    ret.add(param_);
    return ret;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  public Data transform(Data data, XMLCryptoContext xCryptContext) throws TransformException {
    Iterator it;
    if (data instanceof OctetStreamData) {
      it = parse((OctetStreamData) data, xCryptContext);
    } else if (data instanceof NodeSetData) {
      it = ((NodeSetData) data).iterator();
    } else {
      throw new ClassCastException("The data type is not compatible with this " + getClass().getName() + ".");
    }
    // A context node exists only when parameters came through the list route; otherwise the sieve
    // receives null.
    Node xpathContext = param_ != null ? param_.getNode() : null;
    try {
      // The context is cast to DOMCryptoContext, so a non-DOM context throws ClassCastException;
      // XPath failures surface as TransformException.
      it = new XPathSieve(it, spec_.getXPath(), xpathContext, spec_.getNamespaceMap(),
          (DOMCryptoContext) xCryptContext);
    } catch (XPathException e) {
      throw new TransformException(e);
    }
    return new DOMNodeSetData(it);
  }

}
