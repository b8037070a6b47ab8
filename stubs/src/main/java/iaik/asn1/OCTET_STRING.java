// Stand-in for the maker's ASN.1 library (not available): the ASN.1 OCTET STRING type.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

  private final byte[] value_;

  public OCTET_STRING(byte[] value) {
    value_ = (byte[]) value.clone();
  }

  /** Returns a copy of the octets (a byte[]). */
  public Object getValue() {
    return value_.clone();
  }

  public ASN1Primitive toASN1Primitive() {
    return new DEROctetString(value_);
  }
}
