// Stand-in for the maker's ASN.1 library (not available): the ASN.1 INTEGER type.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Object {

  private final BigInteger value_;

  public INTEGER(BigInteger value) {
    if (value == null) {
      throw new NullPointerException("value");
    }
    value_ = value;
  }

  /** Returns the BigInteger value. */
  public Object getValue() {
    return value_;
  }

  public ASN1Primitive toASN1Primitive() {
    return new ASN1Integer(value_);
  }
}
