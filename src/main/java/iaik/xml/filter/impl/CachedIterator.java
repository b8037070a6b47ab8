/*
 * Wraps an iterator and records, in order, every element its next call returns, so the elements
 * seen so far can be read back later as a read-only list. Removing drops the most recently cached
 * element along with the underlying one.
 */
package iaik.xml.filter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CachedIterator implements Iterator {
    protected Iterator it_;
    protected ArrayList cache_ = new ArrayList();

    public CachedIterator(Iterator it) {
        if (it == null)
            throw new NullPointerException("Argument 'it' can not be null.");
        it_ = it;
    }

    public void remove() {
        it_.remove();
        // The element removed is the one last returned by next, which is the last cached entry, so
        // dropping it keeps the cache in step.
        if (!cache_.isEmpty())
            cache_.remove(cache_.size() - 1);
    }

    public boolean hasNext() {
        return it_.hasNext();
    }

    public Object next() {
        Object obj = it_.next();
        cache_.add(obj);

        return obj;
    }

    public List getCachedObjects() {
        // Read-only view, so later next calls show up in it.
        return Collections.unmodifiableList(cache_);
    }
}
