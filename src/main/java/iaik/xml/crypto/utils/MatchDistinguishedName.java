package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Principal;

public final class MatchDistinguishedName {

  // The iaik.asn1.structures.Name class (XSec).
  private static Class Name_Class;

  // The RFC2253NameParser class (XSec).
  private static Class RFC2253NameParser_Class;

  // The constructor of the RFC2253NameParser class (XSec).
  private static Constructor RFC2253NameParser_Constructor;

  // The parse method of the RFC2253NameParser (XSec).
  private static Method RFC2253NameParser_parse;

  // The iaik.asn1.structures.Name.getRFC2253String() method.
  static Method Name_getRFC2253String;

  // The javax.security.auth.x500.X500Principal class (JAAS).
  private static Class X500Principal_Class;

  // The constructor of the javax.security.auth.x500.X500Principal class
  // (JAAS).
  static Constructor X500Principal_Constructor;

  static {
    try {
      // Each reflective lookup has its own try block, so a class missing at runtime disables only
      // the comparison step that needs it. The other steps stay usable.
      Name_Class  = XSecProvider.classForName("iaik.asn1.structures.Name");
      Name_getRFC2253String  = Name_Class.getMethod("getRFC2253String", null);
    } catch (Throwable t) {
      Name_Class              = null;
      Name_getRFC2253String    = null;
    }
    try {
      RFC2253NameParser_Class = XSecProvider.classForName("iaik.utils.RFC2253NameParser");
      RFC2253NameParser_Constructor = RFC2253NameParser_Class.getConstructor(
        new Class [] { String.class });
      RFC2253NameParser_parse = RFC2253NameParser_Class.getMethod("parse", null);
    } catch (Throwable t) {
      RFC2253NameParser_Class       = null;
      RFC2253NameParser_Constructor = null;
      RFC2253NameParser_parse       = null;
    }
    try {
      X500Principal_Class = XSecProvider.classForName("javax.security.auth.x500.X500Principal");
      X500Principal_Constructor = X500Principal_Class.getConstructor(
        new Class [] { String.class });
    } catch (Throwable t) {
      X500Principal_Class       = null;
      X500Principal_Constructor = null;
    }
  }





  private MatchDistinguishedName() {
  }





  /**
   * Test if the given distinguished names are equal, parsing is used to get 
   * the distinguished names into a canonical form.
   *
   * @param dn2 The distinguished name as a <code>java.security.Principal</code>
   * @param dn1 The distinguished name as a string
   * @return boolean
   */
  public static boolean equals(Principal dn2, String dn1) {
    // The strategies run in order, cheapest first. Each later one runs only while no match has
    // been found. Any exception inside a step counts as "no match" for that step. A null dn2
    // therefore ends in false.
    boolean subjectNameHit = false;
    try {
      // Only succeeds when dn2 is itself an instance of the XSec Name class. Otherwise invoke
      // throws and the exception is swallowed.
      subjectNameHit |= Name_getRFC2253String != null ? Name_getRFC2253String.invoke(dn2, null).equals(dn1) : false;
    } catch (Throwable t) {}
    if (subjectNameHit) {
      return true;
    }

    // parse the string into an XSec Name and compare it with the Principal
    Object dn = null;
    try {
      // A null constructor or method field from the static block throws here, and the catch below
      // treats that as no match.
      Object rfc2253NameParser = RFC2253NameParser_Constructor.newInstance(new Object [] {dn1});
      dn = RFC2253NameParser_parse.invoke(rfc2253NameParser, null);
      Object rfc2253S = Name_getRFC2253String.invoke(dn, null);
      subjectNameHit |= rfc2253S.equals(Name_getRFC2253String.invoke(dn2, null));
    } catch (Throwable t) {
      // Cleared on any failure, so the equals fallback below runs only when parsing and formatting
      // both completed.
      dn = null;
    }
    if (!subjectNameHit && dn != null) {
      subjectNameHit |= dn.equals(dn2);
    }

    // compare both names as JAAS javax.security.auth.x500.X500Principal objects
    try {
      if (!subjectNameHit && X500Principal_Constructor != null ) {
        // Both names go through the JAAS X500Principal parser, so they are compared in that
        // class's form and not as raw strings.
        Object x500Principal1 = X500Principal_Constructor.newInstance(new Object [] {dn1});
        Object x500Principal2 = X500Principal_Constructor.newInstance(new Object [] {dn2.getName()});
        subjectNameHit |= x500Principal1.equals(x500Principal2);
      }
    } catch (Throwable t) {}
    // Last resort: exact string comparison with no canonicalisation.
    if (!subjectNameHit && dn2 != null) {
      subjectNameHit |= dn2.toString().equals(dn1);
    }
    return subjectNameHit;
  }






}
