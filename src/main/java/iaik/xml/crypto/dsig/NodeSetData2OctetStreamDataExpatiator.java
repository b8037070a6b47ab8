package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for applying the NodeSetData2OctetStreamData
 * transform to the signing process. The tricky part is, to find the parent
 * DOMStructure and its direct child, from which the OctetString data is
 * fetched. Here this is done, using a level of indirection.
 */
public class NodeSetData2OctetStreamDataExpatiator implements NodeSetData {

  /**
   * Internal class that attaches the expatiated transform to the current
   * parent structure.
   */
  private static class TransformParentHelperImpl extends TransformImpl {

    /**
     * Gives the expatiated canonicalization step the reference's parent structure, so that its
     * toString has a parent to work with. The cast requires the parent to be an iaik DOMStructure;
     * any other implementation throws ClassCastException.
     */
    public TransformParentHelperImpl(String algorithm,
        TransformParameterSpec params, DOMStructure parentStruct)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
        MarshalException {

      super(algorithm, params);
      setParentStructure((iaik.xml.crypto.dom.DOMStructure) parentStruct);
    }
  }

  /**
   * The input data.
   */
  private NodeSetData input_;

  /**
   * List iterator, pointing to the next transform before our expatiation data.
   */
  private ListIterator trans_;

  /**
   * The XMLCryptoContext.
   */
  private XMLCryptoContext context_;

  /**
   * Our parent DOMStructure.
   * In contrast to other expatiators that are wrapped around the parent, this
   * class is only wrapped around the input data. In order to be able to expatiate
   * the Canonicalization step that is used for transforming the input for a 
   * transform we need an instance of the parent structure. We can't just call 
   * getParent on the input (as it is only the DOMNodesetData). Therefore we keep
   * a direct reference to the parent here and call it in the expatiate method to
   * provide the expatiated CanonicalizationMethod step with a parent (thus 
   * satisfying the requirements of the toString method). 
   * 
   */
  private DOMStructure parentStruct_;

  /**
   * If this run would be used for signing, and if the supplied Data is
   * NodeSetData, then expatiate the transform instance. Otherwise just supply
   * the unchanged data instance.
   * @param parentStructure the parent structure.
   * @param trans the current transform iteration position.
   * @param result this might be the result from the transform.
   * @param context the XMLCryptoContext.
   * @return the resulting data from the transform.
   */
  static Data expatiate(DOMStructure parentStructure, ListIterator trans,
      Data result, XMLCryptoContext context) {

    // Only signing runs with a node-set result get wrapped. When validating, or when the result is
    // already an octet stream, the data passes through unchanged and the transform list is never
    // touched.
    if (context instanceof XMLSignContext && result instanceof NodeSetData) {
      // Ok, need to expatiate.
      return new NodeSetData2OctetStreamDataExpatiator(parentStructure, 
          (NodeSetData) result, trans, context);
    } else {
      return result;
    }
  }

  /**
   * Internal constructor. See expatiate static method.
   * @param parentStructure the parent structure.
   * @param input the NodeSetData expatiated.
   * @param trans the current transform iteration position.
   * @param context the XMLCryptoContext.
   */
  private NodeSetData2OctetStreamDataExpatiator(DOMStructure parentStructure,
      NodeSetData input, ListIterator trans, XMLCryptoContext context) {

    input_ = input;
    trans_ = trans;
    parentStruct_ = parentStructure;
    context_ = context;
  }

  /**
   * {@inheritDoc}
   */
  public Iterator iterator() {
    return input_.iterator();
  }

  /**
   * Expatiates the canonicalization step into the transform list (when
   * signing with a configured NodeSetData2OctetStreamData algorithm) and
   * applies it to the input data.
   * 
   * @param context the crypto context
   * @param digestInput has a digest been requested?
   * @return the octetstream 
   * @throws TransformException on errors.
   */
  public OctetStreamData expatiateNodeSetData2OctetstreamData(
      XMLCryptoContext context, boolean digestInput) throws TransformException {

    // The wrapper inserts into the transform list and the document of the context it was created
    // for, so any other context is rejected.
    if (context != context_) {
      throw new TransformException("Internal Error");
    }

    TransformImpl cm;

    String nsd2ost = (String) context
        .getProperty("iaik.xml.crypto#NodeSetData2OctetStreamData");

    try {

      // Without the property, or when validating, the default Canonical XML step is applied but
      // nothing is added to the transform list or the DOM.
      if (nsd2ost != null && !(context instanceof XMLValidateContext)) {
        // The marshaled element's distributed namespace declarations are appended to the list the
        // context stores under itself as key.
        cm = new TransformParentHelperImpl(nsd2ost,
            (C14NMethodParameterSpec) null, parentStruct_);

        Node nextsibling;
        // Stepping back one position and adding places cm in front of the transform just passed.
        // The following next() returns that same transform, and its node becomes the sibling the
        // new element is marshaled before.
        if (!digestInput) {
          // trans contains all but our step. Need to go back to add before
          // mark ...

          trans_.previous();
          trans_.add(cm);
          nextsibling = ((DOMStructure) trans_.next()).getNode();
        } else {
          // append as last step
          trans_.add(cm);
          // With a digest input requested, cm is appended and marshaled as the last child of the
          // parent.
          nextsibling = null;
        }
        ((List) context.get(context)).addAll(DOMUtils
            .distributeNSDeclarations((Element) cm.marshal(
                (DOMCryptoContext) context, parentStruct_.getNode(),
                nextsibling)));
      } else {
        cm = new TransformImpl(
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            (C14NMethodParameterSpec) null);
      }
    } catch (GeneralSecurityException exc) {
      throw new TransformException(
          "Error expatiating canonicalization step " + nsd2ost, exc);
    } catch (MarshalException exc) {
      throw new TransformException(
          "Error expatiating canonicalization step " + nsd2ost, exc);
    }

    OutputStream debugStream = Debug.getOutputStreamFrom(context);

    if (debugStream != null) {
      OutputStreamWriter debug = new OutputStreamWriter(debugStream);
      try {
        debug
            .write("==========================================================================\n");
        debug.write("Expatiated Transform (" + cm.getAlgorithm() + ")" + "\n");
        debug.write(cm.toString() + "\n");
        debug.flush();
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. "
            + e.getMessage());
      }
    }

    // The cast assumes the canonicalization step always yields OctetStreamData.
    OctetStreamData result = (OctetStreamData) cm.transform(input_, context);

    // Debug ...
    if (debugStream != null) {
      try {
        // Debug.data returns the data to use afterwards, so the result is replaced by its return
        // value.
        result = (OctetStreamData) Debug.data(result, debugStream);
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. "
            + e.getMessage());
      }
    }
    return result;
  }
}
