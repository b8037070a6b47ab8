// Stand-in for the maker's ASN.1 library (not available): the ASN.1 SEQUENCE type.
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ASN1Object {

  final List components_ = new ArrayList();

  public SEQUENCE() {
  }

  public void addComponent(ASN1Object component) {
    if (component == null) {
      throw new NullPointerException("component");
    }
    components_.add(component);
  }

  public ASN1Primitive toASN1Primitive() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (int i = 0; i < components_.size(); i++) {
      v.add((ASN1Object) components_.get(i));
    }
    return new DERSequence(v);
  }
}
