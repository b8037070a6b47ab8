/*
 * Finds an elliptic-curve JCA provider by reflection when the class loads and exposes it through
 * static methods. It prefers the ECCelerate provider when java.security.spec.ECPoint can be
 * loaded, and otherwise falls back to the older ECCProvider. The static initializer stores the
 * provider class, its no-argument constructor, addAsProvider, a curve-parameter factory with name
 * and OID lookups, and the EC key interfaces in static fields, which the public methods then
 * invoke. Reflection failures are rethrown as anonymous RuntimeException subclasses that carry
 * ERROR_MESSAGE and whose getCause returns the original exception.
 */
package iaik.xml.crypto;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

public class EccProviderAdapter {

  /**
   * Null when neither candidate provider class could be loaded; the initializer tests this to
   * decide whether to resolve anything else.
   */
  public static Class ECC_PROVIDER_CLASS;

  private static Method ECC_PROVIDER_ADDASPROVIDER;

  private static String ECC_PROVIDER_NAME;

  /**
   * True only when both ECPoint and the ECCelerate provider class loaded. It decides whether the
   * parameter lookups are called with a null receiver or on a factory instance from getInstance.
   */
  public static boolean USE_ECCELERATE;

  private static Class PARAMETER_FACTORY_CLASS;

  private static Method PARAMETER_FACTORY_GETINSTANCE;

  private static Method PARAMETER_BY_NAME;

  public final static String ERROR_MESSAGE = 
      "Could not invoke addAsProvider() on the ECCProvider. Either a current version of " +
      "iaik.security.ec.provider.ECCelerate or iaik.security.ecc.provider.ECCProvider have to be on " +
      "the classpath.";

  private static Method PARAMETER_BY_OID;

  private static Class EC_PUBLIC_KEY;

  private static Class EC_PRIVATE_KEY;

  private static Constructor ECC_PROVIDER_CONSTRUCTOR;

  private static class ECC {
    private static final String PROVIDER_CLASS = "iaik.security.ecc.provider.ECCProvider";
    private static final String PARAMATER_FACTORY_CLASS = "iaik.security.ecc.parameter.ECCParameterFactory";
    private static final String PRIVATE_KEY_INTERFACE = "iaik.security.ecc.interfaces.ECDSAPrivateKey";
    private static final String PUBLIC_KEY_INTERFACE = "iaik.security.ecc.interfaces.ECDSAPublicKey";
  }

  private static class ECCELERATE {
    private static final String REQUIRED_CLASS = "java.security.spec.ECPoint";
    private static final String PROVIDER_CLASS = "iaik.security.ec.provider.ECCelerate";
    private static final String PARAMATER_FACTORY_CLASS = "iaik.security.ec.common.ECStandardizedParameterFactory";
    private static final String PRIVATE_KEY_INTERFACE = "java.security.interfaces.ECPrivateKey";
    private static final String PUBLIC_KEY_INTERFACE = "java.security.interfaces.ECPublicKey";
  }

  /*
   * initialize the class 
   */
  static {
    Class eccProviderClass;
    boolean useEccelerate;

    // The forName call passes initialize=false, so it only checks that ECPoint is present and does
    // not run its static code. Any exception from either step here falls back to the ECCProvider
    // class.
    try {
      // ECCelerate is only used if java.security.spec.ECPoint is available
      Class.forName(ECCELERATE.REQUIRED_CLASS, false, EccProviderAdapter.class.getClassLoader());
      eccProviderClass = XSecProvider.classForName(ECCELERATE.PROVIDER_CLASS);
      useEccelerate = true;

    } catch (Exception e) {
      try {
        eccProviderClass = XSecProvider.classForName(ECC.PROVIDER_CLASS);
        useEccelerate = false;
      } catch (ClassNotFoundException classNotFoundEx) {
        eccProviderClass = null;
        useEccelerate = false;
      }
    }

    ECC_PROVIDER_CLASS = eccProviderClass;
    USE_ECCELERATE = useEccelerate;
    
    if (ECC_PROVIDER_CLASS == null) {
      ECC_PROVIDER_CONSTRUCTOR = null;
      ECC_PROVIDER_ADDASPROVIDER = null;
      ECC_PROVIDER_NAME = null;
      PARAMETER_FACTORY_CLASS = null;
      PARAMETER_FACTORY_GETINSTANCE = null;
      PARAMETER_BY_NAME = null;
      PARAMETER_BY_OID = null;
      EC_PUBLIC_KEY = null;
      EC_PRIVATE_KEY = null;
    } else {
      Constructor eccProviderConstructor1 = null;
  
      if (ECC_PROVIDER_CLASS != null) {
        try {
          // A null argument array means the no-argument constructor. A failure here is thrown out
          // of the static initializer, so the class itself fails to initialize.
          eccProviderConstructor1 = ECC_PROVIDER_CLASS.getConstructor(null);
        } catch (final Exception e) {
          throw new RuntimeException(ERROR_MESSAGE) {
            public Throwable getCause() {
              return e;
            }
          };
        }
      }
  
      ECC_PROVIDER_CONSTRUCTOR = eccProviderConstructor1;
  
      Method eccAddAsProvider1 = null;
  
      if (ECC_PROVIDER_CLASS != null) {
        try {
          // A missing addAsProvider does not stop initialization; the field stays null, and the
          // later invoke in addAsProvider() fails and is wrapped with ERROR_MESSAGE.
          eccAddAsProvider1 = ECC_PROVIDER_CLASS.getMethod("addAsProvider", null);
        } catch (Exception e) {
          // throw the exception in the addAsProvider() method
          eccAddAsProvider1 = null;
        }
      }
      
      ECC_PROVIDER_ADDASPROVIDER = eccAddAsProvider1;

      // Builds a provider instance only to read its name once, so ECC_PROVIDER_CONSTRUCTOR must
      // already be assigned above.
      ECC_PROVIDER_NAME = EccProviderAdapter.getEccProvider().getName();

      Class eccParameterFactoryClass;
      Method parameterFactoryGetInstance;
      Method getParametersByName;
      Method getParametersByOid = null;
      
      try {
        // ECCelerate has no getInstance here; its lookup methods are later invoked with the null
        // receiver that getParameterFactory returns.
        if (USE_ECCELERATE) {
          eccParameterFactoryClass = XSecProvider.classForName(ECCELERATE.PARAMATER_FACTORY_CLASS); 
          getParametersByName = eccParameterFactoryClass.getMethod("getParametersByName", String.class);
          getParametersByOid = eccParameterFactoryClass.getMethod("getParametersByOID", String.class);
          parameterFactoryGetInstance = null;
          EC_PUBLIC_KEY = XSecProvider.classForName(ECCELERATE.PUBLIC_KEY_INTERFACE);
          EC_PRIVATE_KEY = XSecProvider.classForName(ECCELERATE.PRIVATE_KEY_INTERFACE);
        } else {
          // For ECCProvider the method names are singular. If either lookup fails, the by-name
          // method is reset to null, and the by-OID method stays null unless it was found.
          eccParameterFactoryClass = XSecProvider.classForName(ECC.PARAMATER_FACTORY_CLASS);
          if (eccParameterFactoryClass != null) {
            try {
              parameterFactoryGetInstance = eccParameterFactoryClass.getMethod("getInstance", null);
            } catch (Exception e) {
              parameterFactoryGetInstance = null;
            }
          } else {
            parameterFactoryGetInstance = null;
          }
          if (eccParameterFactoryClass != null) {
            try {
              getParametersByName = eccParameterFactoryClass.getMethod("getParameterByName", String.class);
              getParametersByOid = eccParameterFactoryClass.getMethod("getParameterByOID", String.class);
            } catch (Exception e) {
              getParametersByName = null;
            }
          } else {
            getParametersByName = null;
          }
          EC_PUBLIC_KEY = XSecProvider.classForName(ECC.PUBLIC_KEY_INTERFACE);          
          EC_PRIVATE_KEY = XSecProvider.classForName(ECC.PRIVATE_KEY_INTERFACE);          
        }
      } catch(final Exception e) {
          throw new RuntimeException(ERROR_MESSAGE) {
            public Throwable getCause() {
              return e;
            }
          };
      }
      
      // These are assigned only after the whole try block succeeds.
      PARAMETER_FACTORY_CLASS = eccParameterFactoryClass;
      PARAMETER_FACTORY_GETINSTANCE = parameterFactoryGetInstance;
      PARAMETER_BY_NAME = getParametersByName;
      PARAMETER_BY_OID = getParametersByOid;
    }

  }

  /**
   * Returns the name read once during class initialization, not a fresh lookup.
   */
  public static String getEccProviderName() {
    return ECC_PROVIDER_NAME;
  }

  /**
   * Each call constructs a new provider instance. If no provider was found, the null constructor
   * causes an exception that is wrapped with ERROR_MESSAGE.
   */
  public static Provider getEccProvider() {
    try {
      return (Provider)ECC_PROVIDER_CONSTRUCTOR.newInstance(null);
    } catch (final Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Invokes the provider's addAsProvider with a null receiver and no arguments.
   */
  public static void addAsProvider() {
    try {
      ECC_PROVIDER_ADDASPROVIDER.invoke(null, null);
    } catch (final Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Matches any key class that implements or extends the loaded interface; for example, under
   * ECCelerate this is java.security.interfaces.ECPrivateKey.
   */
  public static boolean isEcPrivateKey(PrivateKey privateKey) {
    return EC_PRIVATE_KEY.isAssignableFrom(privateKey.getClass());
  }

  /**
   * Same assignability check against the public-key interface chosen at class load.
   */
  public static boolean isEcPublicKey(PublicKey publicKey) {
    return EC_PUBLIC_KEY.isAssignableFrom(publicKey.getClass());
  }

  /**
   * The receiver comes from getParameterFactory. A failed invoke or a result that is not an
   * AlgorithmParameterSpec is also wrapped with ERROR_MESSAGE.
   */
  public static AlgorithmParameterSpec getParameterByOID(String oid) {
    try {
      return (AlgorithmParameterSpec)PARAMETER_BY_OID.invoke(getParameterFactory(), oid);
    } catch (final Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Returns null for ECCelerate so that invoke treats the lookup as static; otherwise it calls
   * getInstance again on every lookup.
   */
  private static Object getParameterFactory() {
    if (USE_ECCELERATE) {
      return null;
    }
    try {
      return PARAMETER_FACTORY_GETINSTANCE.invoke(null, null);
    } catch (final Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Takes the same path as getParameterByOID, using the by-name method resolved at class load.
   */
  public static AlgorithmParameterSpec getParametersByName(String curveName) {
    try {
      return (AlgorithmParameterSpec)PARAMETER_BY_NAME.invoke(getParameterFactory(), curveName);
    } catch (final Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

}
