// Stand-in for the maker's ASN.1 library (not available): an algorithm identifier (OID, JCA name
// and optional parameter), as RSAOAEPProxyCipher builds OAEP parameters from it.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID extends ASN1Object implements Cloneable {

  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1");
  public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");
  public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA-384");
  public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512");
  public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1", "RIPEMD160");
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5");
  public static final AlgorithmID mgf1 = new AlgorithmID("1.2.840.113549.1.1.8", "MGF1");
  public static final AlgorithmID pSpecified = new AlgorithmID("1.2.840.113549.1.1.9", "PSpecified");

  private final String oid_;
  private final String jcaName_;
  private ASN1Object parameter_;

  /**
   * Private in this stub, so only the eight constants above exist, unlike the library's
   * AlgorithmID, which has public constructors for any object identifier.
   */
  private AlgorithmID(String oid, String jcaName) {
    oid_ = oid;
    jcaName_ = jcaName;
  }

  /** The JCA standard name, e.g. "SHA-256", "MGF1", "PSpecified". */
  public String getJcaName() {
    return jcaName_;
  }

  public ASN1Object getParameter() {
    return parameter_;
  }

  public void setParameter(ASN1Object parameter) {
    parameter_ = parameter;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.getMessage());
    }
  }

  public ASN1Primitive toASN1Primitive() {
    return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid_), parameter_).toASN1Primitive();
  }
}
