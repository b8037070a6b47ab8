package iaik.xml.crypto;

/**
 * Algorithm URIs of the xmldsig-more namespaces.
 */
public final class XmldsigMore {

  /**
   * The 2001 xmldsig-more namespace.
   *
   */
  public final static String XMLDSIG_MORE_NS_2001 = "http://www.w3.org/2001/04/xmldsig-more#";

  /**
   * The 2007 xmldsig-more namespace, used for the ECDSA-RIPEMD160 signature.
   *
   */
  public final static String XMLDSIG_MORE_NS_2007 = "http://www.w3.org/2007/05/xmldsig-more#";

  /**
   * The URI of MD5 digest.
   */
  public final static String DIGEST_MD5 = XMLDSIG_MORE_NS_2001 + "md5";

  /**
   * The URI of SHA224 digest.
   */
  public final static String DIGEST_SHA224 = XMLDSIG_MORE_NS_2001 + "sha224";

  /**
   * The URI of SHA384 digest.
   */
  public final static String DIGEST_SHA384 = XMLDSIG_MORE_NS_2001 + "sha384";

  /**
   * The URI of RSA-SHA224 signature.
   */
  public final static String SIGNATURE_RSA_SHA224 = XMLDSIG_MORE_NS_2001 + "rsa-sha224";

  /**
   * The URI of RSA-SHA256 signature.
   */
  public final static String SIGNATURE_RSA_SHA256 = XMLDSIG_MORE_NS_2001 + "rsa-sha256";

  /**
   * The URI of RSA-SHA384 signature.
   */
  public final static String SIGNATURE_RSA_SHA384 = XMLDSIG_MORE_NS_2001 + "rsa-sha384";

  /**
   * The URI of RSA-SHA512 signature.
   */
  public final static String SIGNATURE_RSA_SHA512 = XMLDSIG_MORE_NS_2001 + "rsa-sha512";

  /**
   * The URI of RSA with MD5 signature.
   */
  public final static String SIGNATURE_RSA_MD5 = XMLDSIG_MORE_NS_2001 + "rsa-md5";

  /**
   * The URI of RSA-RIPEMD160 signature (namespace without the trailing '#', followed by "/rsa-ripemd160").
   */
  public final static String SIGNATURE_RSA_RIPEMD160 = XMLDSIG_MORE_NS_2001.substring(0,XMLDSIG_MORE_NS_2001.length()-1) + "/rsa-ripemd160";

  /**
   * The alternative URI of RSA-RIPEMD160 signature within the 2001 namespace.
   */
  public final static String SIGNATURE_RSA_RIPEMD160_ERRATA = XMLDSIG_MORE_NS_2001 + "rsa-ripemd160";

  /**
   * The URI of HMAC-SHA224 MAC signature.
   */
  public final static String SIGNATURE_HMAC_SHA224 = XMLDSIG_MORE_NS_2001 + "hmac-sha224";

  /**
   * The URI of HMAC-SHA256 MAC signature.
   */
  public final static String SIGNATURE_HMAC_SHA256 = XMLDSIG_MORE_NS_2001 + "hmac-sha256";

  /**
   * The URI of HMAC-SHA384 MAC signature.
   */
  public final static String SIGNATURE_HMAC_SHA384 = XMLDSIG_MORE_NS_2001 + "hmac-sha384";

  /**
   * The URI of HMAC-SHA512 MAC signature.
   */
  public final static String SIGNATURE_HMAC_SHA512 = XMLDSIG_MORE_NS_2001 + "hmac-sha512";

  /**
   * The URI of HMAC-RIPEMD160 MAC signature.
   */
  public final static String SIGNATURE_HMAC_RIPEMD160 = XMLDSIG_MORE_NS_2001 + "hmac-ripemd160";

  /**
   * The URI of HMAC-MD5 MAC signature.
   */
  public final static String SIGNATURE_HMAC_MD5 = XMLDSIG_MORE_NS_2001 + "hmac-md5";

  /**
   * The URI of ECDSA-SHA1 signature.
   */
  public final static String SIGNATURE_ECDSA_SHA1 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha1";

  /**
   * The URI of ECDSA-SHA224 signature.
   */
  public final static String SIGNATURE_ECDSA_SHA224 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha224";

  /**
   * The URI of ECDSA-SHA256 signature.
   */
  public final static String SIGNATURE_ECDSA_SHA256 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha256";

  /**
   * The URI of ECDSA-SHA384 signature.
   */
  public final static String SIGNATURE_ECDSA_SHA384 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha384";

  /**
   * The URI of ECDSA-SHA512 signature.
   */
  public final static String SIGNATURE_ECDSA_SHA512 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha512";

  /**
   * The URI of ECDSA-RIPEMD160 signature.
   */
  public final static String SIGNATURE_ECDSA_RIPEMD160 = XMLDSIG_MORE_NS_2007 + "ecdsa-ripemd160";

  /**
   * The URI of ARCFOUR encryption.
   */
  public final static String ENCRYPTION_ARCFOUR = XMLDSIG_MORE_NS_2001 + "arcfour";

  /**
   * The URI of Camellia128-CBC encryption.
   */
  public final static String ENCRYPTION_CAMELLIA128_CBC = XMLDSIG_MORE_NS_2001 + "camellia128-cbc";

  /**
   * The URI of Camellia192-CBC encryption.
   */
  public final static String ENCRYPTION_CAMELLIA192_CBC = XMLDSIG_MORE_NS_2001 + "camellia192-cbc";

  /**
   * The URI of Camellia256-CBC encryption.
   */
  public final static String ENCRYPTION_CAMELLIA256_CBC = XMLDSIG_MORE_NS_2001 + "camellia256-cbc";

  /**
   * The URI of Camellia128 key wrap.
   */
  public final static String ENCRYPTION_KW_CAMELLIA128 = XMLDSIG_MORE_NS_2001 + "kw-camellia128";

  /**
   * The URI of Camellia192 key wrap.
   */
  public final static String ENCRYPTION_KW_CAMELLIA192 = XMLDSIG_MORE_NS_2001 + "kw-camellia192";

  /**
   * The URI of Camellia256 key wrap.
   */
  public final static String ENCRYPTION_KW_CAMELLIA256 = XMLDSIG_MORE_NS_2001 + "kw-camellia256";

  /**
   * Prevents this class from instantiation.
   */
  private XmldsigMore() {
  }

}
