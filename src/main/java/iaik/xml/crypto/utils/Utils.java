/*
 * Copies lists into new ArrayLists while checking each element against one allowed class or a set
 * of classes, and builds random alphanumeric identifiers. Every copy method follows one pattern:
 * settle null or empty input first, then walk the source with a ListIterator, reject null or
 * non-matching elements with ClassCastException, and append the rest in source order. The named
 * variants let the caller decide whether null or empty input is an error, and put the list name
 * into messages.
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * Helper utilities for javax.xml.crypto to unburden some of the verbose parameter checking code.
 * 
 */
public abstract class Utils {

  public static List copyList(List src, Class type) throws ClassCastException {
    // Null and empty sources both yield a fresh empty ArrayList, so the caller never gets src
    // itself back.
    if (src == null || src.isEmpty())
      return new ArrayList();

    List dst = new ArrayList(src.size());

    ListIterator destIt = dst.listIterator();
    ListIterator srcIt = src.listIterator();

    while (srcIt.hasNext()) {
      Object object = srcIt.next();
      // An exception here means no list is returned, so the caller never sees a partly checked
      // copy.
      if (object == null || type.isInstance(object) == false)
        throw new ClassCastException("List element must be of type " + type.getName());
      // destIt always sits after the last added element, so each add appends and the order of src
      // is kept.
      destIt.add(object);
    }

    return dst;
  }

  /**
   * An element passes if it is an instance of any class in types; with an empty types array every
   * non-null element fails.
   */
  public static List copyList(List src, Class[] types) throws ClassCastException {
    if (src == null || src.isEmpty())
      return new ArrayList();

    List dst = new ArrayList(src.size());

    ListIterator destIt = dst.listIterator();
    ListIterator srcIt = src.listIterator();

    while (srcIt.hasNext()) {
      Object object = srcIt.next();
      if (object == null)
        throw new ClassCastException("List element must not be null.");

      boolean hit = false;
      // The loop stops at the first match, e.g. for types {String, Integer} an Integer element
      // sets hit at i = 1.
      for (int i = 0; i < types.length && hit == false; i++) {
        hit = types[i].isInstance(object);
      }
      if (hit == false)
        throw new ClassCastException("List element must not be of type " + object.getClass().getName());

      destIt.add(object);
    }

    return dst;
  }

  /**
   * A null list throws NullPointerException when maybeNull is false, and an empty list throws
   * IllegalArgumentException when maybeEmpty is false; otherwise both give an empty ArrayList.
   */
  public static List copyList(List list, Class type, String name, boolean maybeNull,
      boolean maybeEmpty) {
    if (list == null) {
      if (maybeNull == false)
        throw new NullPointerException("List '" + name + "' must not be null.");
      return new ArrayList();

    } else if (list.isEmpty()) {
      if (maybeEmpty == false)
        throw new IllegalArgumentException("List '" + name + "' must not be empty.");
      return new ArrayList();

    }

    List dst = new ArrayList(list.size());

    ListIterator destIt = dst.listIterator();
    ListIterator srcIt = list.listIterator();

    while (srcIt.hasNext()) {
      Object object = srcIt.next();
      if (object == null || type.isInstance(object) == false)
        throw new ClassCastException("List '" + name + "' may only contain elements "
            + "of type '" + type.getName() + "'.");
      destIt.add(object);
    }

    return dst;
  }

  public static List copyList(List list, Class[] types, String name, boolean maybeNull,
      boolean maybeEmpty) throws ClassCastException {
    if (list == null) {
      if (maybeNull == false)
        throw new NullPointerException("List '" + name + "' must not be null.");
      return new ArrayList();

    } else if (list.isEmpty()) {
      if (maybeEmpty == false)
        throw new IllegalArgumentException("List '" + name + "' must not be empty.");
      return new ArrayList();

    }

    List dst = new ArrayList(list.size());

    ListIterator destIt = dst.listIterator();
    ListIterator srcIt = list.listIterator();

    while (srcIt.hasNext()) {
      Object object = srcIt.next();
      if (object == null)
        throw new ClassCastException("List element must not be null.");
      
      boolean hit = false;
      for (int i = 0; i < types.length && hit == false; i++) {
        hit = types[i].isInstance(object);
      }
      if (hit == false)
        throw new ClassCastException("List element must not be of type "
            + object.getClass().getName());

      destIt.add(object);
    }

    return dst;
  }
  
  /**
   * Random ID of <code>length</code> characters
   * 
   * @param length length of the random ID
   * @return random ID
   */
  public static String randomId(int length) {
    // The table has 36 symbols, matching nextInt(36) below, which picks indexes 0 to 35.
    char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    Random random = new Random();
    String value = "";
    // A length of zero or less skips the loop and returns the empty string.
    for (int i = 0; i < length; i++) {
      value += chars[random.nextInt(36)];
    }
    return value;
  }

}
