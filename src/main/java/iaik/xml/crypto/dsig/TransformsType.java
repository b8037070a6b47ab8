/*
 * Holds the Transform list of a Transforms element, optionally preceded by applied transforms, and
 * runs the chain on input data. getTransforms and getChildStructures both put applied transforms
 * first. An optional limit on the number of transforms is read from a context property and
 * enforced when marshalling and after unmarshalling. applyTransforms feeds each transform's output
 * into the next and passes every intermediate result through
 * NodeSetData2OctetStreamDataExpatiator, optionally tracing each step to a debug stream.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TransformsType extends DOMStructure {

  /**
   * Filled by putChildStructure during unmarshalling, or from a constructor list.
   */
  protected List transforms_;

  /**
   * Set only by the two-list constructor and otherwise null, which the null checks below allow
   * for.
   */
  protected List appliedTransforms_;

  protected TransformsType(Node node) {
    super(node);
  }

  protected TransformsType(List transforms) {
    // copy transforms
    transforms_ = Utils.copyList(
        transforms,
        TransformImpl.class,
        "transforms",
        false,
        false
    );
  }

  protected TransformsType(List appliedTransforms, List transforms) {
    // copy applied transforms
    appliedTransforms_ = Utils.copyList(
        appliedTransforms,
        TransformImpl.class,
        "appliedTransforms",
        true,
        true
    );

    // copy transforms
    transforms_ = Utils.copyList(
        transforms,
        TransformImpl.class,
        "transforms",
        true,
        true
    );
  }

  /**
   * Builds a new combined list on each call; applied [A] with transforms [B, C] gives [A, B, C].
   */
  public List getTransforms() {
    List transforms = new ArrayList();
    if (appliedTransforms_ != null) {
			transforms.addAll(appliedTransforms_);
    }
    transforms.addAll(transforms_);

    return Collections.unmodifiableList(transforms);
  }

  public String getLocalName() {
    return "Transforms";
  }

  protected List getChildStructures() {
    List childStructures = super.getChildStructures();

    if (appliedTransforms_ != null) {
      childStructures.addAll(appliedTransforms_);
    }
    childStructures.addAll(transforms_);

    return childStructures;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException
  {
      final String maxNumOfTransformsPropertyName =
      "iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms";
      Object maxNumOfTransformsObj =
          context.getProperty(maxNumOfTransformsPropertyName);
      if (maxNumOfTransformsObj != null) {
          // Counts both lists; 2 applied plus 3 transforms is 5, which exceeds a limit of 4 and
          // throws.
          int numOfTransforms =
             (transforms_ == null ? 0 : transforms_.size()) +
             (appliedTransforms_ == null ? 0 : appliedTransforms_.size());

          // The property value must be an Integer, otherwise the cast throws ClassCastException.
          int maxNumOfTransforms = ((Integer) maxNumOfTransformsObj).intValue();
          if (numOfTransforms > maxNumOfTransforms) {
              throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" +
                                     numOfTransforms + "\" exceeded maximum number of transforms \"" +
                                     maxNumOfTransforms + "\"");
          }
      }
      return super.marshal(context, parent, nextSibling);
  }


  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException
  {
      // The superclass runs first so transforms_ is filled before it is counted.
      super.unmarshalStructures(nodes, context);
      final String maxNumOfTransformsPropertyName =
      "iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms";
      Object maxNumOfTransformsObj =
          context.getProperty(maxNumOfTransformsPropertyName);
      if (maxNumOfTransformsObj != null) {
          int maxNumOfTransforms = ((Integer) maxNumOfTransformsObj).intValue();
          // Only parsed transforms are counted, and transforms_ must be non-null here, as the node
          // constructor of TransformsImpl ensures.
          if (this.transforms_.size() > maxNumOfTransforms) {
              throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" +
                                     this.transforms_.size() + "\" exceeded maximum number of transforms \"" +
                                     maxNumOfTransforms + "\"");
          }
      }
  }

  protected void putChildStructure(DOMStructure childStructure)
      throws MarshalException
  {
    // Child structures of any other type are ignored.
    if (childStructure instanceof TransformImpl) {
      transforms_.add(childStructure);
      return;
    }

  }


  /**
   * Helper method, which iterates over the transform list and applies the
   * specified Transform algorithms.
   *
   * @param context the crypto context
   * @param input the data to transform
   * @throws TransformException
   * @return a Data object representing the transform result
   */
  public Data applyTransforms(XMLCryptoContext context, Data input) throws TransformException {
    // A null stream turns all tracing off.
    OutputStream debugStream = Debug.getOutputStreamFrom(context);

    int i = 0;

    // Only transforms_ is run; applied transforms are listed but not applied here. The iterator
    // goes along with the data to the expatiator before the first transform and after each one.
    ListIterator trans = transforms_.listIterator();

    // State before transform
    Data result = NodeSetData2OctetStreamDataExpatiator.expatiate(this, trans, input, context);

    while (trans.hasNext()) {
      TransformImpl transform = (TransformImpl) trans.next();

      if (debugStream != null) {
        OutputStreamWriter debug = new OutputStreamWriter(debugStream);
        // State before transform
        i++;
        try {
          debug.write("==========================================================================\n");
          debug.write("Transform "+i+" ("+transform.getAlgorithm()+")" + "\n");
          debug.write(transform.toString() + "\n");
          debug.flush();
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
        }
      }

      // Each transform receives the previous step's result.
      result = transform.transform(result, context);

      if (debugStream != null) {
        try {
          // The debug helper returns the data to continue with, which replaces result.
          result = Debug.data(result, debugStream );
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage() );
        }
      }

      result = NodeSetData2OctetStreamDataExpatiator.expatiate(this, trans, result, context);
    }

    if (debugStream != null) {
      OutputStreamWriter debug = new OutputStreamWriter(debugStream);
      try {
        debug.write("==========================================================================\n");
        debug.flush();
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
      }
    }

    // Only when signing, and only if the final result is still an expatiator wrapper, is it
    // converted to octet-stream data; other contexts get the wrapper.
    if (context instanceof XMLSignContext &&
      result instanceof NodeSetData2OctetStreamDataExpatiator) {
      result = ((NodeSetData2OctetStreamDataExpatiator)result).expatiateNodeSetData2OctetstreamData(context, true);
    }
    return result;
  }
}
