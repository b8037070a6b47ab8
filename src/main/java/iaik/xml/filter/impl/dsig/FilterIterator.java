package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides for filtering on top of an iterator.
 * 
 */
public abstract class FilterIterator implements Iterator
{
  /**
   * The object to return next.
   */
  protected Object nextObj_;

  /**
   * The iterator to filter on top of.
   */
  protected Iterator iterator_;

  /**
   * Constructor.
   */
  public FilterIterator (Iterator iterator)
  {
    iterator_ = iterator;
  }

  /**
   * true is there are objects remaining otherwise false.
   * 
   */
  public boolean hasNext ()
  {
    // A null nextObj_ means nothing is buffered, so a null element from the wrapped iterator can
    // never be returned and is treated like a skipped one.
    if (nextObj_ != null)
      return true;
    // else
    while (iterator_.hasNext () && nextObj_ == null)
    {
      Object obj = iterator_.next ();
      nextObj_ = skip (obj) ? null : obj;
    }
    return nextObj_ != null;
  }

  /**
   * Returns the next object.
   * 
   */
  public Object next ()
  {
    if (nextObj_ != null)
    {
      Object lastObj = nextObj_;
      nextObj_ = null;
      // The buffer is refilled before returning, so skip() always runs one element ahead of the
      // caller.
      while (iterator_.hasNext () && nextObj_ == null)
      {
        Object obj = iterator_.next ();
        nextObj_ = skip (obj) ? null : obj;
      }
      return lastObj;
    }
    // else
    if (hasNext ())
    {
      // hasNext() has just buffered an element, so this recursion goes only one level deep.
      return next ();
    }
    throw new NoSuchElementException ();
  }

  /**
   * Throws exception as this is not supported.
   * 
   */
  public void remove ()
  {
    throw new UnsupportedOperationException ();
  }

  /**
   * Method to define a filter. Objects are skipped if this method returns true,
   * otherwise they are left in.
   * 
   */
  protected abstract boolean skip (Object obj) throws SkipException;
}
