package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator whose elements are computed one at a time by computeNext, which calls endOfData
 * when there are no more.
 */
public abstract class ComputingIterator<T> implements Iterator<T> {

    private boolean ended = false;
    private boolean computed = false;
    private T next;

    protected abstract T computeNext();

    protected final T endOfData() {
        ended = true;
        return null;
    }

    @Override
    public boolean hasNext() {
        if (!computed && !ended) {
            next = computeNext();
            computed = !ended;
        }
        return computed;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        computed = false;
        T result = next;
        next = null;
        return result;
    }
}
