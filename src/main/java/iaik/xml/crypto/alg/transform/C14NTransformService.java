/*
 * Canonicalizes XML for signing with one of six W3C canonicalization algorithms chosen by the
 * algorithm URI: inclusive 1.0, inclusive 1.1 or exclusive, each with or without comments. init
 * turns the URI into three flags. Both setParameterSpec overloads call init before checking
 * parameters, and transform calls it lazily if neither ran. Only exclusive canonicalization
 * accepts a parameter, its inclusive namespace prefix list, which is kept as spec_ and, for the
 * XML form, as param_. transform parses octet input into nodes when needed and returns the
 * canonical bytes produced by Canonicalizer.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

/**
 * Canonicalization transform service provider.
 */
public class C14NTransformService extends TransformServiceImpl implements CanonicalizationMethod
{
  private boolean c14n11_;
	
  private boolean exclusive_;
  
  private boolean withComments_;
  
  private ExcC14NParameterSpec spec_;
  
  private ExcC14NParameterImpl param_;

  /**
   * Lets transform tell whether the flags have been set from the algorithm URI yet.
   */
  private boolean initialized_ = false;

  /**
   * Sets the canonicalization flags according to the given algorithm URI.
   */
  private void init(String uri) {
    if ("http://www.w3.org/2006/12/xml-c14n11".equals(uri)) {
      c14n11_ = true;
      exclusive_ = false;
      withComments_ = false;
    } else if ("http://www.w3.org/2006/12/xml-c14n11#WithComments".equals(uri)) {
      c14n11_ = true;
      exclusive_ = false;
      withComments_ = true;
    } else if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(uri)) {
      c14n11_ = false;
      exclusive_ = false;
      withComments_ = false;
    } else if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments".equals(uri)) {
      c14n11_ = false;
      exclusive_ = false;
      withComments_ = true;
    } else if ("http://www.w3.org/2001/10/xml-exc-c14n#".equals(uri)) {
      c14n11_ = false;
      exclusive_ = true;
      withComments_ = false;
    } else if ("http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(uri)) {
      c14n11_ = false;
      exclusive_ = true;
      withComments_ = true;
    }
    
    // This is set even when the URI matches none of the six cases, which leaves the flags as they
    // were; on a fresh instance that means inclusive 1.0 without comments.
    initialized_ = true;
  }
  
  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException 
  {
    init(getAlgorithm());
    // The test is for C14NMethodParameterSpec but the cast is to ExcC14NParameterSpec, so any
    // other C14NMethodParameterSpec raises ClassCastException, which the base init reports as
    // InvalidAlgorithmParameterException. A null spec is accepted for every algorithm and leaves
    // spec_ unset.
    if (exclusive_ && (params instanceof C14NMethodParameterSpec)) {
      spec_ = (ExcC14NParameterSpec) params;
    } else if (params != null) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec '" +
          params.getClass().getName() + "' not supported by CanonicalizationMethod " +
          this.getAlgorithm() + ".");
    }
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException
  {
    init(getAlgorithm());
    // The XML form takes exactly one parameter element, the exclusive prefix list. spec_ is
    // derived from it so that getParameterSpec and transform see the same prefixes as the
    // marshalled element.
    if (exclusive_ && params.size() == 1 && (params.get(0) instanceof ExcC14NParameterImpl)) {
      param_ = (ExcC14NParameterImpl) params.get(0);
      spec_ = new ExcC14NParameterSpec(param_.getPrefixList());
    } else if (params.size() != 0) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by " +
          "CanonicalizationMethod " + this.getAlgorithm() + ".");
    }
  }
  
  /**
   * Returns a list of XMLStructures specifying the algorithm parameters, if any, 
   * specified to the CanonicalizationMethod.
   */
  public List getAlgorithmParameters() {
    if (spec_ != null) {
      List l = new ArrayList(1);
      // When the spec came through the API rather than from XML, the XML parameter object is built
      // once from its prefix list and cached for later calls and for marshalParams.
      if (param_ == null) {
        param_ = new ExcC14NParameterImpl(spec_.getPrefixList());
      }
      l.add(param_);
      return l;
    } else {
      return Collections.EMPTY_LIST;
    }
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.spec.TransformParameterSpec#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec()
  {
    return spec_;
  }

  public Data transform(Data data, XMLCryptoContext xmlCryptoContext) throws TransformException {
    if (!initialized_) {
      init(getAlgorithm());
    }
    Iterator nodes;
    if (data instanceof OctetStreamData) {
      nodes = parse((OctetStreamData) data, xmlCryptoContext);
    } else if (data instanceof NodeSetData) {
      nodes = ((NodeSetData) data).iterator();
    } else {
      throw new ClassCastException("The data type " + data.getClass().getName() +
          " is not compatible with this " + this.getClass().getName() + ".");
    }
    
    List inclNsPrefs = null;
    // A prefix list is passed only in exclusive mode; for the inclusive algorithms spec_ stays
    // null anyway, because both setters throw before assigning it.
    if (exclusive_) {
      if (spec_ != null) {
        inclNsPrefs = spec_.getPrefixList();
      }
    }
    
    InputStream bytes = new CanonInputStream(new Canonicalizer(nodes, withComments_, exclusive_, c14n11_, inclNsPrefs));
    return new OctetStreamData(bytes);
  }

}
