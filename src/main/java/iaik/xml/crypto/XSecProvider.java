/*
 * Defines a JCA Provider named XSECT that registers XML Signature, XML Encryption and key-info
 * factories, plus proxy classes for digest, signature, MAC, cipher, key factory, transform and
 * parameter algorithms named by URIs. A static table built once in the class initializer is copied
 * into each new instance's properties, and the signature factory is switched to the XAdES one when
 * that class can be loaded. A second static table, delegationMap_, records per algorithm, and
 * optionally per purpose such as sign or decrypt, which provider does the real work.
 * setDelegationProvider writes that table and getDelegationProvider reads it, falling back to a
 * fresh XSecProvider for algorithms in the built-in table. addAsProvider installs this provider
 * and the IAIK JCE provider in java.security.Security, and static helpers route system property
 * access and Class.forName through replaceable hooks, including a switch to the JDK's internal XML
 * parser and transformer classes.
 */
package iaik.xml.crypto;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.net.URLEncoder;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.xml.crypto.URIDereferencer;

/**
 * The XML Security Provider for the IAIK-JCE.<BR>
 * 
 * Register it with
 * 
 * <pre>
 * XSecProvider.addAsProvider(true);
 * </pre>
 * 
 * which installs IAIK-JCE as JCE provider in your system, too.
 */
public class XSecProvider extends java.security.Provider
{
    private static final long serialVersionUID = 792297497718779359L;

    /**
     * Replaces System property access for setSysProperty and getSysProperty once installed with
     * setSysPropertyHook; getProperty receives the default and its result is returned as is, while
     * the String returned by setProperty is ignored by this class.
     */
    public interface SysPropertyHook
    {
        public String setProperty(String key, String value);

        public String getProperty(String key, String def);
    }

    /**
     * Replaces Class.forName in classForName once installed with setClassForNameHook; the
     * constructor uses it to probe for the XAdES classes.
     */
    public interface ClassForNameHook
    {
        Class forName(String className) throws ClassNotFoundException;
    }

    /**
     * Key type for purpose-specific delegation entries: the instances are singletons with no
     * equals or hashCode override, so a per-purpose map in delegationMap_ finds an entry only when
     * the very same constant is passed.
     */
    public static abstract class Purpose
    {
        /**
         * Purposes for Signature and Mac algorithms, also used for any algorithm key that starts
         * with neither Cipher. nor KeyFactory.
         */
        public static abstract class SignaturePurpose extends Purpose
        {
            /**
             * These finals are initialized before PURPOSES because static initializers run in
             * textual order, so the array below holds the real instances rather than nulls.
             */
            public static final Sign SIGN = new Sign();
            public static final Verify VERIFY = new Verify();

            private static class Sign extends SignaturePurpose
            {
            }

            private static class Verify extends SignaturePurpose
            {
            }

            /**
             * Every PURPOSES array starts with null so that the purpose-less lookup, which
             * getDelegationProvider(String) makes with a null purpose, gets its own slot when
             * setDelegationProvider splits one provider into a per-purpose map.
             */
            private static final Purpose PURPOSES[] = {
                null, SIGN, VERIFY };
        }

        public static abstract class CipherPurpose extends Purpose
        {
            public static final Encrypt ENCRYPT = new Encrypt();
            public static final Decrypt DECRYPT = new Decrypt();

            private static class Encrypt extends CipherPurpose
            {
            }

            private static class Decrypt extends CipherPurpose
            {
            }

            private static final Purpose PURPOSES[] = {
                null, ENCRYPT, DECRYPT };
        }

        public static abstract class KeyFactoryPurpose extends Purpose
        {
            public static final Public PUBLIC = new Public();
            public static final Private PRIVATE = new Private();

            private static class Public extends KeyFactoryPurpose
            {
            }

            private static class Private extends KeyFactoryPurpose
            {
            }

            private static final Purpose PURPOSES[] = {
                null, PUBLIC, PRIVATE };
        }

        /**
         * Chooses the purpose set by the case-sensitive prefix of the JCA-style key, e.g.
         * "Cipher.AESProxy" gives {null, ENCRYPT, DECRYPT} and "Mac.<uri>" gives {null, SIGN,
         * VERIFY}; a null algorithm throws NullPointerException.
         */
        public static Purpose[] getPurposes(String algorithm)
        {
            if (algorithm.startsWith("Cipher."))
                return CipherPurpose.PURPOSES;
            if (algorithm.startsWith("KeyFactory."))
                return KeyFactoryPurpose.PURPOSES;
            // Signature keys, and Mac keys, which SignatureMethodImpl asks for signing and verifying
            return SignaturePurpose.PURPOSES;
        }
    }

    /**
     * System property:
     * iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation<br>
     * (Default: true).
     * 
     * @return true if lateAlgorithmInstantiation has been requested
     */
    public static boolean lateAlgorithmInstantiation()
    {
        // Any value other than "true", ignoring case, yields false, e.g. "yes" or "1" count as
        // false; an unset property counts as true.
        return getSysProperty(
                "iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation",
                "true").equalsIgnoreCase("true");
    }

    /**
     * System property:
     * iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation<br>
     * (Default: false).
     * 
     * @return true if lateAlgorithmProxyInstantiation has been requested
     */
    public static boolean lateAlgorithmProxyInstantiation()
    {
        // Same parsing as lateAlgorithmInstantiation but with default "false", so only an explicit
        // "true" in any letter case yields true.
        return getSysProperty(
                "iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation",
                "false").equalsIgnoreCase("true");
    }

    /**
     * Resolves which provider serves an algorithm key such as "Signature.<uri>" for a purpose. A
     * delegationMap_ entry wins: a stored Provider is returned as is, a String is resolved by name
     * through Security, and a per-purpose Map is looked up by the purpose first. Without an entry,
     * an algorithm or its Alg.Alias key from the built-in table yields a new XSecProvider, and
     * anything else yields null.
     */
    public static Provider getDelegationProvider(String algorithm,
            Purpose purpose) throws NoSuchAlgorithmException
    {
        // containsKey rather than get, because setDelegationProvider(alg, "") stores null; such an
        // entry passes none of the instanceof tests below and falls through to the built-in table
        // check.
        if (delegationMap_.containsKey(algorithm))
        {
            Object value = delegationMap_.get(algorithm);
            if (value instanceof Provider)
                return (Provider) value;

            if (value instanceof Map)
            {
                Map purpose2provider = (Map) value;
                // Returns null when the map has no entry for this purpose. A null purpose, as
                // passed by the single-argument overload, is looked up as an ordinary key. A
                // provider name kept for the other purposes is resolved below.
                value = purpose2provider.get(purpose);
                // Purpose map values are Provider, String or null, the null coming from
                // PFirstProviderFound or from a removed purpose; anything but a String is returned
                // by cast here, so a null entry does not fall back to the built-in table.
                if (!(value instanceof String))
                    return (Provider) value;
            }

            // The name is resolved on every call, so a provider registered with Security after
            // setDelegationProvider is still found.
            if (value instanceof String)
            {
                String name = (String) value;
                Provider p = Security.getProvider(name);
                // An unknown name is reported as NoSuchAlgorithmException with the
                // NoSuchProviderException as its cause, keeping this method's declared exception
                // type.
                if (p == null)
                    throw new NoSuchAlgorithmWithCauseException(
                            new NoSuchProviderException(
                                    "Provider Name: " + name));

                return p;
            }
        }

        // The Alg.Alias form matches keys stored only as aliases, e.g. "Signature." plus the
        // second-namespace ecdsa-sha1 URI; cipher aliases match only when the caller passes the
        // same URL-encoded form.
        if (supportedMap_.containsKey(algorithm)
                || supportedMap_.containsKey("Alg.Alias." + algorithm))
        {
            // A new instance is built on every call, which reruns all of the constructor's
            // registration work.
            return new XSecProvider();
        }

        return null;
    }

    /**
     * Purpose-less variant returning only a provider name: with a per-purpose map it reads the
     * entry under the null key, it returns null both when nothing is delegated and when the entry
     * is null, and without a delegation entry a built-in algorithm yields "XSECT".
     */
    public static String getDelegationProvider(String algorithm) throws NoSuchAlgorithmException {
        Provider provider = getDelegationProvider(algorithm,null);
        if(provider!=null) {
            return provider.getName();
        } else {
            return null;
        }
    }

    /** Provider name meaning that the first provider found is used. */
    public static final String FirstProviderFound = "";

    /** In case the default Provider can handle the algorithm. */
    public static final Provider PFirstProviderFound = new Provider(
            "", 0.0, null)
    {
    };

    /**
     * Name-based registration: null removes the entry, FirstProviderFound (the empty string)
     * stores null, and any other name is stored as a String that getDelegationProvider resolves
     * through Security.getProvider; any per-purpose map for the algorithm is replaced.
     */
    public static void setDelegationProvider(String algorithm, String provider)
    {
        if (provider == null)
        {
            delegationMap_.remove(algorithm);
        }
        else if (provider.equals(""))
        {
            delegationMap_.put(algorithm, null);
        }
        else
        {
            delegationMap_.put(algorithm, provider);
        }
    }

    /**
     * Provider-based registration, optionally for one purpose. When the algorithm already has a
     * single provider and a purpose is given, the entry is split into a map from each purpose of
     * Purpose.getPurposes to the old value, with the given purpose overridden or removed. Example:
     * old value "IAIK" for "Cipher.X" and a call with (P, ENCRYPT) gives {ENCRYPT: P, null:
     * "IAIK", DECRYPT: "IAIK"}.
     */
    public static void setDelegationProvider(String algorithm,
            Provider provider, Purpose purpose)
    {
        // get cannot tell a missing key from one stored with null; both count as no previous value
        // below.
        Object oldValue = delegationMap_.get(algorithm);

        if (provider == null)
        {
            // A null provider with a null purpose drops the whole entry, whatever it holds.
            if (purpose == null)
            {
                delegationMap_.remove(algorithm);
                return;
            }
            else if (oldValue != null)
            {
                // Removing one purpose from a single shared provider: every other purpose,
                // including the null slot, keeps the old value, and the removed purpose gets no
                // key, so getDelegationProvider returns null for it.
                if (oldValue instanceof String || oldValue instanceof Provider)
                {
                    Map purpose2provider = new HashMap();
                    Purpose purposes[] = Purpose.getPurposes(algorithm);
                    for (int i = 0; i < purposes.length; i++)
                    {
                        if (purpose == purposes[i])
                            continue;
                        else
                            purpose2provider.put(purposes[i], oldValue);
                    }
                    delegationMap_.put(algorithm, purpose2provider);
                    return;
                }

                // An existing map just loses that purpose's key; the map object is the one held in
                // delegationMap_, so no re-put is needed.
                if (oldValue instanceof Map)
                {
                    Map purpose2provider = (Map) oldValue;
                    purpose2provider.remove(purpose);
                    return;
                }
            }

            // Reached when there was no previous value, so removing a purpose changes nothing.
            return;
        }

        // The sentinel is stored as null: at top level getDelegationProvider then falls back to
        // the built-in table, while inside a purpose map it returns null.
        if (provider == PFirstProviderFound)
        {
            provider = null;
        }

        // Without a previous value the provider is stored for the whole algorithm and the purpose
        // is ignored, so a first call with (P, SIGN) also makes P serve VERIFY and the
        // purpose-less lookup.
        if (oldValue == null)
        {
            delegationMap_.put(algorithm, provider);
            return;
        }
        else
        {
            // Splits as in the removal branch; with a null purpose the loop skips the null slot
            // already filled, so only the purpose-less lookup changes and the named purposes keep
            // the old value.
            if (oldValue instanceof String || oldValue instanceof Provider)
            {
                Map purpose2provider = new HashMap();
                purpose2provider.put(purpose, provider);

                Purpose purposes[] = Purpose.getPurposes(algorithm);
                for (int i = 0; i < purposes.length; i++)
                {
                    if (purpose == purposes[i])
                        continue;
                    else
                        purpose2provider.put(purposes[i], oldValue);
                }
                delegationMap_.put(algorithm, purpose2provider);
                return;
            }

            // The shared map is updated in place, so the change is visible through delegationMap_
            // at once.
            if (oldValue instanceof Map)
            {
                Map purpose2provider = (Map) oldValue;
                purpose2provider.put(purpose, provider);
                return;
            }
        }

        return;
    }

    /**
     * Whether optional classes (such as the XAdES support) are looked up.
     * JVM-wide setting.
     */
    private static boolean optionalClassLoading_ = true;

    /**
     * Passing true turns the XAdES lookup off; only providers constructed afterwards are affected,
     * because the constructor reads the flag once.
     */
    public static void disableOptionalClassLoading(boolean b)
    {
        optionalClassLoading_ = !b;
    }

    public static boolean optionalClassLoading()
    {
        return optionalClassLoading_;
    }

    /**
     * Adds XSecProvider (after an installed XMLDSig provider, otherwise as
     * last provider) and also adds IAIK-JCE.
     */
    public static void addAsProvider(boolean printStatusInfo)
    {
        // A lexicographic String comparison, e.g. "1.8.0_202", "11" and "1.4.2" all compare at
        // least "1.4", while "1.3.1" does not.
        String javaVersionNumber = getSysProperty("java.version");
        boolean jdk14 = (javaVersionNumber.compareTo ("1.4") >= 0);
        addAsProvider (printStatusInfo, jdk14);
    }

    /**
     * Installs a new XSecProvider and then the IAIK JCE provider; jdk14 selects IAIK's own JDK 1.4
     * installer, otherwise the branch depends on java.version again.
     */
    public static void addAsProvider(boolean printStatusInfo, boolean jdk14)
    {
        Provider provider = new iaik.xml.crypto.XSecProvider();

        // insert the IAIK-XML-Provider after the XMLDSig provider, if one is installed
        int pos = -1;

        // Found by the name XMLDSig; its place in Security.getProviders decides where this
        // provider goes.
        Provider xmlDsigProvider = Security.getProvider("XMLDSig");
        if (xmlDsigProvider == null)
        {
            // Appends at the end; Security.addProvider returns the 1-based position, or -1 if a
            // provider named XSECT is already installed, and that value is printed below.
            pos = java.security.Security.addProvider(provider);
        }
        else
        {
            Provider[] installedProviders = Security.getProviders();
            // pos ends as the 0-based index of XMLDSig, so pos+1 is XMLDSig's own 1-based
            // position.
            for (pos = 0; pos < installedProviders.length; pos++)
            {
                if (installedProviders[pos].equals(xmlDsigProvider))
                    break;
            }

            // Inserting at XMLDSig's own position puts this provider there and shifts XMLDSig and
            // all later providers down by one, e.g. [SUN, XMLDSig] becomes SUN at 1, XSECT at 2,
            // XMLDSig at 3; pos then holds the returned position, or -1, and the message reports
            // XMLDSig at pos+1.
            pos = java.security.Security.insertProviderAt(provider,
                    pos+1);

            if (printStatusInfo)
            {
                System.out.println("Provider "
                                + xmlDsigProvider.getName()
                                + " moved to position "
                                + (pos + 1));
            }
        }
        if (printStatusInfo)
        {
            System.out.println("Provider " + provider.getName()
                            + " registered at position " + pos);
        }
        
        // Only the pre-1.4 branch below prints the extended environment dump when printStatusInfo
        // is set.
        if(jdk14) {
            IAIK.addAsJDK14Provider(printStatusInfo);
        } else {
            String javaVersionNumber = getSysProperty("java.version");
            // Version window from "1.3" up to but excluding "1.4" under the same lexicographic
            // comparison, e.g. "1.3.1_20"; other pre-1.4 versions take the last branch.
            if (javaVersionNumber.compareTo ("1.3") >= 0 && javaVersionNumber.compareTo ("1.4") < 0)
            {
        	// This instance is the one finally inserted at position 1; a separate IAIK instance is
        	// appended first and later removed through the shared provider name.
        	IAIK iaik = new IAIK ();
        	/* bug in JDK 1.3: works only when adding IAIK as provider after initialization and call to Cipher.instantiate. 
        	 * Then a final call removes IAIK as last provider and inserts again at the first place */
        	System.out.println ("JDK 1.3 work around: adding IAIK as last provider."); 
        	java.security.Security.addProvider (new IAIK ());
        	try {
        	    System.out.println ("JDK 1.3 work around: Instantiating DES cipher"); 
            	    // Failures of the cipher request are only printed, so installation continues
            	    // even if DES/CBC/PKCS5Padding is unavailable.
            	    Cipher.getInstance ("DES/CBC/PKCS5Padding", "IAIK");
            	} catch (Exception e) { e.printStackTrace (); }
        	System.out.println ("JDK 1.3 work around: removing IAIK from last place and adding it as first provider"); 
        	// removeProvider works by name, so it removes the appended instance; insertProviderAt
        	// then returns -1 and inserts nothing if a provider of that name is still installed.
        	java.security.Security.removeProvider (iaik.getName ());
        	java.security.Security.insertProviderAt (iaik, 1);

        	if (printStatusInfo)
                {
                    System.out.println("adding Provider IAIK...\n");
                    System.out.println("Java version number: "
                                    + javaVersionNumber);
                    System.out.println("Java compiler: "
                                    + getSysProperty("java.compiler"));
                    System.out.println("Java vendor-specific string: "
                                    + getSysProperty("java.vendor"));
                    System.out.println("Java vendor URL: "
                                    + getSysProperty("java.vendor.url"));
                    System.out.println("Java installation directory: "
                                    + getSysProperty("java.home"));
                    System.out.println("Java class format version number: "
                                    + getSysProperty("java.class.version"));
                    System.out.println("Java class path: "
                                    + getSysProperty("java.class.path"));
                    System.out.println("Operating system name: "
                                    + getSysProperty("os.name"));
                    System.out.println("Operating system architecture: "
                                    + getSysProperty("os.arch"));
                    System.out.println("Operating system version: "
                                    + getSysProperty("os.version"));

                    // dump info about installed security providers:
                    System.out.println();
                    System.out.println("Installed security providers providers:" + "\n");
                    Provider[] providers = Security.getProviders();

                    // Positions are printed 1-based, matching Security's numbering.
                    for (int i = 0; i < providers.length; ++i)
                    {
                        Provider provide = providers[i];
                        System.out.println("Provider " + (i + 1) + ": "
                                        + provide.getName() + " version: "
                                        + provide.getVersion());
                    }
                }
        	
            } else {
            // Newer IAIK releases are inserted at the top of the list, where insertProviderAt does
            // nothing if an IAIK provider is already installed; older ones use IAIK's own
            // installer.
            if (IAIK.version >= 3.1) {
                Security.insertProviderAt (new IAIK(), 1);
            } else {
                IAIK.addAsProvider (printStatusInfo);
            }
            }
        }
    }

    /**
     * Holds the version of this implementation.
     */
    private final static double VERSION = 1.1709142;
    /**
     * Holds all relationships for custom algorithm implementations and their
     * providers.
     */
    private static final Map delegationMap_ = new HashMap();
    /** Holds the name of the provider. */
    public final static String NAME = "XSECT";
    /** The mechanism implemented by this provider. */
    public final static String DOM = "DOM";

    /**
     * Returns the dereferencer created when this instance was constructed; each XSecProvider has
     * its own.
     */
    public URIDereferencer getURIDereferencer()
    {
        return defaultURIDereferencer_;
    }

    /**
     * Both getProperty overloads only delegate to Provider, reading the entries put by the
     * constructor and by undoARCFourBugFix.
     */
    public String getProperty(String key, String defaultValue)
    {
        return super.getProperty(key, defaultValue);
    }

    public String getProperty(String key)
    {
        return super.getProperty(key);
    }

    /**
     * Static and JVM-wide; null means plain Class.forName.
     */
    private static ClassForNameHook CLASS_FOR_NAME_HOOK;

    public static void setClassForNameHook(ClassForNameHook h)
    {
        CLASS_FOR_NAME_HOOK = h;
    }

    /**
     * Without a hook, Class.forName(String) resolves against the class loader that loaded
     * XSecProvider.
     */
    public static Class classForName(String clName) throws ClassNotFoundException
    {
        if (CLASS_FOR_NAME_HOOK != null)
            return CLASS_FOR_NAME_HOOK.forName(clName);
        else
            return Class.forName (clName);
    }
    
    /**
     * Tri-state: null until setJDKsXercesXalan is called, then TRUE; nothing in this class sets it
     * back.
     */
    private static Boolean USE_JDKS_XERCES_XALAN = null;
    
    /**
     * Switches the XSLT transform to the JDK variant and points the JAXP factory properties at the
     * JDK's internal Xerces/Xalan classes. The built-in table is changed in place, so only
     * providers constructed afterwards, and getDelegationProvider's table check, see the new XSLT
     * class; existing instances keep their copied entry.
     */
    public static void setJDKsXercesXalan() {
	// The Boolean is unboxed for the comparison; the guard makes repeated calls do the work once.
	if (USE_JDKS_XERCES_XALAN == null || USE_JDKS_XERCES_XALAN == false) {
	    USE_JDKS_XERCES_XALAN = Boolean.TRUE;
	    
	    // Overwrites the XSLT key registered in the static initializer; no other entries change.
	    supportedMap_.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116","iaik.xml.crypto.alg.transform.XSLTTransformServiceJDK");
	    // XPathFactory
            setSysProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom", "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl");
            // These properties make JAXP factory lookups anywhere in the JVM pick the named
            // classes; they go through setSysProperty, so an installed hook receives them instead.
            setSysProperty("javax.xml.parsers.SAXParserFactory","com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
            setSysProperty("javax.xml.parsers.DocumentBuilderFactory","com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
            setSysProperty("javax.xml.transform.TransformerFactory"  ,"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
            setSysProperty("com.sun.org.apache.xml.internal.dtm.DTMManager","com.sun.org.apache.xml.internal.dtm.ref.DTMManagerDefault");
            setSysProperty("org.w3c.dom.DOMImplementationSourceList","com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl"); 
	}
    }							 
    
    /**
     * Returns FALSE rather than null when setJDKsXercesXalan has not been called.
     */
    public static Boolean useJDKsXercesXalan() {
    	if(USE_JDKS_XERCES_XALAN!=null)
            return USE_JDKS_XERCES_XALAN;
	return Boolean.FALSE;
    }
    
    /**
     * Hook that, if set, replaces the access to the system properties.
     */
    private static SysPropertyHook SYS_PROPERTY_HOOK;

    /**
     * Static and JVM-wide; takes effect for every later property read or write, including those in
     * addAsProvider and setJDKsXercesXalan, and null restores System properties.
     */
    public static void setSysPropertyHook(SysPropertyHook h)
    {
        SYS_PROPERTY_HOOK = h;
    }

    /**
     * Sets the system property, or removes it if the value is null. If a hook
     * is set, the hook is called instead.
     * 
     * @param key
     *            Property name
     * @param value
     *            Value to be set for key
     */
    public static void setSysProperty(String key, String value)
    {
        if (SYS_PROPERTY_HOOK != null)
            SYS_PROPERTY_HOOK.setProperty(key, value);
        else
        {
            // Removal goes through System.getProperties because System.setProperty throws
            // NullPointerException for a null value.
            if (value == null)
                System.getProperties().remove(key);
            else
                System.setProperty(key, value);
        }
    }

    /**
     * Gets the system property.
     * 
     * @param key
     *            Property name.
     * @return the value of this property. Could be 'null' if there is no
     *         property set
     */
    public static String getSysProperty(String key)
    {
        return getSysProperty(key, null);
    }

    /**
     * Gets the system property.<br>
     * If the property is not set, then the given default will be returned
     * 
     * @param key
     *            Property name.
     * @param def
     *            Default value.
     * @return the value of this property. <code>def</code> if there is no
     *         property set
     */
    public static String getSysProperty(String key, String def)
    {
        String ret = null;

        // The default is passed on to the hook, which decides how to apply it; without a hook
        // System.getProperty returns def when the key is unset.
        if (SYS_PROPERTY_HOOK != null)
            ret = SYS_PROPERTY_HOOK.getProperty(key, def);
        else
            ret = System.getProperty(key, def);

        return ret;
    }

    /**
     * Maps a Xerces/Xalan/XPath package name to the JDK internal one if the
     * JDK's Xerces/Xalan is used.
     */
    public static String getPackageName(String pkg)
    {
        // In JDK mode only the three mapped names translate, e.g. "org.apache.xalan" gives
        // "com.sun.org.apache.xalan.internal", and any other name yields null; otherwise the name
        // comes back unchanged.
        if (USE_JDKS_XERCES_XALAN != null && USE_JDKS_XERCES_XALAN)
            return (String) XERCES_XALAN_JDK_PACKAGE_MAP.get(pkg);
        return pkg;
    }

    /**
     * Created when each instance is constructed, before the constructor body runs.
     */
    private URIDereferencer defaultURIDereferencer_ = new URIDereferencerImpl();
    /** The algorithm implementations registered by this provider. */
    private final static Map supportedMap_;
    /**
     * Unmodifiable once the static initializer ends; keys and values are interned Strings.
     */
    public static final Map XERCES_XALAN_JDK_PACKAGE_MAP;

    /**
     * Builds the built-in algorithm table once per class load. Keys follow the JCA property
     * format, "Type.Name" mapping to an implementation class name or "Alg.Alias.Type.Alias"
     * mapping to another Name of the same type, so both getInstance lookups and
     * getDelegationProvider's Alg.Alias check find the entries.
     */
    static
    {
        Map algorithms = new HashMap();

        algorithms.put("TransformService.http://www.w3.org/2000/09/xmldsig#base64",
                "iaik.xml.crypto.alg.transform.Base64TransformService");
        algorithms.put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
        algorithms.put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116",
                "iaik.xml.crypto.alg.transform.XPathTransformService");
        algorithms.put("TransformService.http://www.w3.org/2002/06/xmldsig-filter2",
                "iaik.xml.crypto.alg.transform.XPath2FilterTransformService");
        algorithms.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116",
                "iaik.xml.crypto.alg.transform.XSLTTransformService");
        // The canonicalization URIs, with and without comments, all share the single
        // C14NTransformService class.
        algorithms.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        algorithms.put("TransformService."
                + "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        algorithms.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        algorithms.put("TransformService."
                + "http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        algorithms.put("TransformService.http://www.w3.org/2006/12/xml-c14n11",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        algorithms.put("TransformService."
                + "http://www.w3.org/2006/12/xml-c14n11#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");

        // Digest and signature URIs are registered directly as names, so MessageDigest and
        // Signature lookups use the URI string itself.
        algorithms.put("MessageDigest.http://www.w3.org/2000/09/xmldsig#sha1",
                "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest");
        algorithms.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha224",
                "iaik.xml.crypto.alg.digest.SHA224ProxyMessageDigest");
        algorithms.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha256",
                "iaik.xml.crypto.alg.digest.SHA256ProxyMessageDigest");
        algorithms.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha384",
                "iaik.xml.crypto.alg.digest.SHA384ProxyMessageDigest");
        algorithms.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha512",
                "iaik.xml.crypto.alg.digest.SHA512ProxyMessageDigest");
        algorithms.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#ripemd160",
                "iaik.xml.crypto.alg.digest.RipeMD160ProxyMessageDigest");
        algorithms.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#md5",
                "iaik.xml.crypto.alg.digest.MD5ProxyMessageDigest");

        algorithms.put("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1",
                "iaik.xml.crypto.alg.signature.RSASHA1ProxySignature");
        algorithms.put("Signature." + "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",
                "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");
       // Registers the same class under XmldsigMore.SIGNATURE_RSA_RIPEMD160; if that constant
       // equals the literal rsa-ripemd160 key registered just before, this put only replaces an
       // identical entry.
       algorithms.put("Signature." +  XmldsigMore.SIGNATURE_RSA_RIPEMD160,
                "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
                "iaik.xml.crypto.alg.signature.RSASHA224ProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                "iaik.xml.crypto.alg.signature.RSASHA256ProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
                "iaik.xml.crypto.alg.signature.RSASHA384ProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
                "iaik.xml.crypto.alg.signature.RSASHA512ProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-md5",
                "iaik.xml.crypto.alg.signature.RSAMD5ProxySignature");
        algorithms.put("Signature.http://www.w3.org/2000/09/xmldsig#dsa-sha1",
                "iaik.xml.crypto.alg.signature.DSASHA1ProxySignature");

        // HMAC
        algorithms.put("AlgorithmParameters.HMACOutputLength",
                "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");

        // Each HMAC URI is both a Mac name and an AlgorithmParameters alias for HMACOutputLength,
        // so parameters for all these MACs come from the one HMACAlgorithmParameter class.
        algorithms.put("Mac.http://www.w3.org/2000/09/xmldsig#hmac-sha1",
                "iaik.xml.crypto.alg.mac.HMACSHA1ProxyMac");
        algorithms.put("Alg.Alias.AlgorithmParameters."
                + "http://www.w3.org/2000/09/xmldsig#hmac-sha1",
                "HMACOutputLength");

        algorithms.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha224",
                "iaik.xml.crypto.alg.mac.HMACSHA224ProxyMac");
        algorithms.put("Alg.Alias.AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224",
                "HMACOutputLength");

        algorithms.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256",
                "iaik.xml.crypto.alg.mac.HMACSHA256ProxyMac");
        algorithms.put("Alg.Alias.AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256",
                "HMACOutputLength");

        algorithms.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384",
                "iaik.xml.crypto.alg.mac.HMACSHA384ProxyMac");
        algorithms.put("Alg.Alias.AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384",
                "HMACOutputLength");

        algorithms.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512",
                "iaik.xml.crypto.alg.mac.HMACSHA512ProxyMac");
        algorithms.put("Alg.Alias.AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512",
                "HMACOutputLength");

        algorithms.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160",
                "iaik.xml.crypto.alg.mac.HMACRipeMD160ProxyMac");
        algorithms.put("Alg.Alias.AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160",
                "HMACOutputLength");

        algorithms.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-md5",
                "iaik.xml.crypto.alg.mac.HMACMD5ProxyMac");
        algorithms.put("Alg.Alias.AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmldsig-more#hmac-md5",
                "HMACOutputLength");

        // ECDSA
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",
                "iaik.xml.crypto.alg.signature.ECDSAProxySignature");
        // The alias lets the second namespace's ecdsa-sha1 URI resolve to the same Signature entry
        // as the W3C URI.
        algorithms.put(
                "Alg.Alias.Signature."
                        + "http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1",
                "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
        algorithms.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160",
                "iaik.xml.crypto.alg.signature.RIPEMD160withECDSAProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
                "iaik.xml.crypto.alg.signature.SHA224withECDSAProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
                "iaik.xml.crypto.alg.signature.SHA256withECDSAProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
                "iaik.xml.crypto.alg.signature.SHA384withECDSAProxySignature");
        algorithms.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512",
                "iaik.xml.crypto.alg.signature.SHA512withECDSAProxySignature");

        // Cipher
        algorithms.put("Cipher.DESedeProxy",
                "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
        // Cipher entries use short names and reach the URIs only through aliases whose alias part
        // is the URL-encoded URI; encoding turns ':', '/' and '#' into %-escapes, and '/' could
        // not appear raw because Cipher transformation strings use it as a separator.
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"),
                "DESedeProxy");
        algorithms.put("Cipher.AESProxy",
                "iaik.xml.crypto.alg.cipher.AESProxyCipher");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc"),
                "AESProxy");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes256-cbc"),
                "AESProxy");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes192-cbc"),
                "AESProxy");

        algorithms.put("Cipher.CamelliaProxy",
                "iaik.xml.crypto.alg.cipher.CamelliaProxyCipher");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc"),
                "CamelliaProxy");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc"),
                "CamelliaProxy");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc"),
                "CamelliaProxy");

        algorithms.put("Cipher.ARCFourProxy",
                "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#arcfour"),
                "ARCFourProxy");

        algorithms.put("Cipher.RSAProxy",
                "iaik.xml.crypto.alg.cipher.RSAv15ProxyCipher");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-1_5"),
                "RSAProxy");

        algorithms.put("Cipher.RSAOAEPProxy",
                "iaik.xml.crypto.alg.cipher.RSAOAEPProxyCipher");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"),
                "RSAOAEPProxy");
        // Unlike the cipher aliases, these AlgorithmParameters names are the raw URIs.
        algorithms.put("AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
                "iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter");
        algorithms.put("AlgorithmParameters."
                + "http://www.w3.org/2001/04/xmlenc#dh",
                "iaik.xml.crypto.alg.keyagreement.DHKeyAgreementAlgorithmParameter");

        algorithms.put("Cipher.DESedeKW",
                "iaik.xml.crypto.alg.cipher.DESedeKWProxyCipher");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-tripledes"),
                "DESedeKW");

        algorithms.put("Cipher.AESKW",
                "iaik.xml.crypto.alg.cipher.AESKWProxyCipher");
        algorithms.put("Alg.Alias.Cipher."+ URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes128"), "AESKW");
        algorithms.put("Alg.Alias.Cipher."+ URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes192"), "AESKW");
        algorithms.put("Alg.Alias.Cipher."+ URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes256"), "AESKW");

        algorithms.put("Cipher.CamelliaKW",
                "iaik.xml.crypto.alg.cipher.CamelliaKWProxyCipher");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia128"),
                "CamelliaKW");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia192"),
                "CamelliaKW");
        algorithms.put("Alg.Alias.Cipher."
                + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia256"),
                "CamelliaKW");

        // KeyFactory aliases map signature and encryption URIs to key factory proxies, so a lookup
        // by such a URI lands on the matching one; all RSA-based URIs share RSAProxy.
        algorithms.put("KeyFactory.RSAProxy",
                "iaik.xml.crypto.alg.keyfactory.RSAProxyKeyFactory");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
                "RSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#rsa-md5",
                "RSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + XmldsigMore.SIGNATURE_RSA_RIPEMD160,
                "RSAProxy");

        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",
                "RSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
                "RSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                "RSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
                "RSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
                "RSAProxy");

        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
                "RSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
                "RSAProxy");

        algorithms.put("KeyFactory.DSAProxy",
                "iaik.xml.crypto.alg.keyfactory.DSAProxyKeyFactory");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2000/09/xmldsig#dsa-sha1",
                "DSAProxy");

        algorithms.put("KeyFactory.ECDSAProxy",
                "iaik.xml.crypto.alg.keyfactory.ECDSAProxyKeyFactory");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",
                "ECDSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1",
                "ECDSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160",
                "ECDSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
                "ECDSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
                "ECDSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
                "ECDSAProxy");
        algorithms.put("Alg.Alias.KeyFactory."
                + "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512",
                "ECDSAProxy");

        // The map stays mutable; setJDKsXercesXalan later replaces one entry in it.
        supportedMap_ = algorithms;

        // package names of the Apache libraries mapped to the JDK internal ones
        Map packages = new HashMap(3);
        // Each target is "com.sun." + source + ".internal", e.g. "org.apache.xpath" maps to
        // "com.sun.org.apache.xpath.internal".
        String pkg = "org.apache.xerces".intern();
        packages.put(pkg, ("com.sun." + pkg + ".internal").intern());
        pkg = "org.apache.xalan".intern();
        packages.put(pkg, ("com.sun." + pkg + ".internal").intern());
        pkg = "org.apache.xpath".intern();
        packages.put(pkg, ("com.sun." + pkg + ".internal").intern());
        XERCES_XALAN_JDK_PACKAGE_MAP = Collections.unmodifiableMap(packages);
    }

    /** Create Provider object. */
    public XSecProvider()
    {
        // Name XSECT and VERSION go to Provider; the info string reads "IAIK XML Security Toolkit
        // <VERSION>, supported mechanism: DOM".
        super("XSECT", VERSION, new StringBuffer(
                        "IAIK XML Security Toolkit " + VERSION + ", ").append(
                        "supported mechanism: ").append(DOM).toString());

        // Both init calls run on every construction, including the instances getDelegationProvider
        // creates.
        XmldsigDOMStructure.init();
        XencDOMStructure.init();
        
        // use the XAdES factories if the XAdES classes are available
        boolean xadesSupport = false;
        // Probes through classForName, so an installed hook decides, and a hook returning null
        // also counts as no XAdES; only Exception subclasses such as ClassNotFoundException are
        // caught, while Errors such as NoClassDefFoundError still propagate.
        if(optionalClassLoading_) {
            try {
                Class xadesDomStructureClass = classForName ("iaik.xml.crypto.xades.dom.XadesDOMStructure");
                xadesSupport = xadesDomStructureClass != null;
            } catch (Exception ex) {
                // nothing to do 
            }
        }

        // Collected in a local map first so this provider's own properties change in one
        // privileged putAll.
        final Map map = new HashMap();
        if (xadesSupport)
        {
            // With XAdES present, the DOM signature factory is the XAdES one and a
            // QualifyingPropertiesFactory is added; otherwise only the plain factory is
            // registered.
            map.put("XMLSignatureFactory.DOM",
                "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory");
            map.put("QualifyingPropertiesFactory.DOM",
                "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory");
        }
        else
        {
            map.put("XMLSignatureFactory.DOM",
                "iaik.xml.crypto.dsig.XMLSignatureFactory");
        }

        map.put("KeyInfoFactory.DOM",
                "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory");
        map.put("XMLEncryptionFactory.DOM",
                "iaik.xml.crypto.enc.XMLEncryptionFactory");

        // Copies the static table as it is now; later changes to supportedMap_ do not reach this
        // instance.
        map.putAll(supportedMap_);

        // Provider.putAll can require a security permission when a SecurityManager is active;
        // doPrivileged lets the check rest on this class's own permissions rather than on every
        // caller's.
        AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                XSecProvider.this.putAll(map);

                return null;
            }
        });
    }

    /**
     * Maps "Cipher.ARCFourProxy" to the DESedeProxyCipher if <code>undo</code>
     * is set, otherwise to the ARCFourProxyCipher.
     */
    public void undoARCFourBugFix(boolean undo)
    {
        // Changes only this instance's property, not supportedMap_, so providers created later and
        // getDelegationProvider's table check are unaffected; the privileged wrapping is the same
        // as in the constructor.
        AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                if (undo)
                {
                    XSecProvider.this.put("Cipher.ARCFourProxy",
                            "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
                }
                else
                {
                    XSecProvider.this.put("Cipher.ARCFourProxy",
                            "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
                }

                return null;
            }
        });
    }
}
