/*
 * Picks, once at class initialisation, which EC key value class to use, based on
 * EccProviderAdapter.USE_ECCELERATE. It then caches that class's PublicKey constructor.
 * newInstance calls the cached constructor reflectively, so the loaded class must be a subclass of
 * this type.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;

import java.lang.reflect.Constructor;
import java.security.PublicKey;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

public abstract class ECDSAKeyValueTypeImpl
    extends KeyValueType {

  /**
   * This field is initialised before the two class-name fields, yet getConstructor still sees
   * their values because they are compile-time constant strings. A failure here escapes static
   * initialisation as an ExceptionInInitializerError.
   */
  private static final Constructor EC_KEY_VALUE_CONSTRUCTOR = getConstructor();

  private static final String ECC_KEY_VALUE =
      "iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueImpl";

  private static final String ECCELERATE_KEY_VALUE =
      "iaik.xml.crypto.dsig.keyinfo.EccelerateDSAKeyValueImpl";

  private static Constructor getConstructor() {
    try {
      Class ecKeyValueClass;
      if (EccProviderAdapter.USE_ECCELERATE) {
        ecKeyValueClass = XSecProvider.classForName(ECCELERATE_KEY_VALUE);
      } else {
        ecKeyValueClass = XSecProvider.classForName(ECC_KEY_VALUE);
      }
      // The chosen class must declare a public constructor taking exactly a PublicKey.
      return ecKeyValueClass.getConstructor(PublicKey.class);
    } catch (Exception e) {
      throw new EcKeyValueLoadException("Could not invoke addAsProvider() on the ECCProvider." +
          " Either a current version of iaik.security.ec.provider.ECCelerate or iaik.security.ecc" +
          ".provider.ECCProvider have to be on the classpath.", e);
    }
  }

  public ECDSAKeyValueTypeImpl(Node node)
      throws MarshalException {
    super(node);
  }

  public ECDSAKeyValueTypeImpl(PublicKey ecdsaPublicKey) {
    super(ecdsaPublicKey);
  }
  
  /**
   * Any reflective failure is wrapped in the unchecked EcKeyValueCreateException, including an
   * exception thrown by the constructor itself.
   */
  public static ECDSAKeyValueTypeImpl newInstance(PublicKey ecPublicKey) {
    try {
      return (ECDSAKeyValueTypeImpl) EC_KEY_VALUE_CONSTRUCTOR.newInstance(ecPublicKey);
    } catch (Exception e) {
      throw new EcKeyValueCreateException("Could not invoke addAsProvider() on the ECCProvider." +
          " Either a current version of iaik.security.ec.provider.ECCelerate or iaik.security" +
          ".ecc.provider.ECCProvider have to be on the classpath.", e);
    }
  }
}
