// Stand-in for the maker's ASN.1 library (not available): DER encoding of an ASN1Object and
// decoding of DER bytes (INTEGER, OCTET STRING and SEQUENCE), handed on to BouncyCastle's ASN.1.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class ASN1 {

  private final ASN1Object object_;
  private final byte[] encoded_;

  public ASN1(ASN1Object object) throws CodingException {
    try {
      encoded_ = object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new CodingException("DER encoding failed: " + e.getMessage());
    }
    object_ = object;
  }

  /** Decodes the given DER bytes; trailing data or unsupported types are rejected. */
  public ASN1(byte[] der) throws CodingException {
    ASN1Primitive p;
    try {
      p = ASN1Primitive.fromByteArray(der);
    } catch (IOException e) {
      throw new CodingException("DER decoding failed: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new CodingException("DER decoding failed: " + e.getMessage());
    }
    if (p == null) {
      throw new CodingException("DER decoding failed: no data.");
    }
    object_ = convert(p);
    encoded_ = (byte[]) der.clone();
  }

  private static ASN1Object convert(ASN1Primitive p) throws CodingException {
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    }
    if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    }
    if (p instanceof ASN1Sequence) {
      ASN1Sequence s = (ASN1Sequence) p;
      SEQUENCE seq = new SEQUENCE();
      for (int i = 0; i < s.size(); i++) {
        seq.addComponent(convert(s.getObjectAt(i).toASN1Primitive()));
      }
      return seq;
    }
    throw new CodingException("Unsupported ASN.1 type: " + p.getClass().getName());
  }

  public byte[] toByteArray() {
    return (byte[]) encoded_.clone();
  }

  /** Returns the component at the given index of the (constructed) top-level object. */
  public ASN1Object getComponentAt(int index) throws CodingException {
    if (!(object_ instanceof SEQUENCE)) {
      throw new CodingException("ASN.1 object is not constructed.");
    }
    SEQUENCE seq = (SEQUENCE) object_;
    if (index < 0 || index >= seq.components_.size()) {
      throw new CodingException("No component at index " + index + ".");
    }
    return (ASN1Object) seq.components_.get(index);
  }
}
