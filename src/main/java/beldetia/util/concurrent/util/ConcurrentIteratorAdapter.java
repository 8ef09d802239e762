/*
 * Buffers one item from the subclass's removeNext, so that hasNext and getNext act as a look-ahead
 * iterator. A removeNext that returns POISON ends the iteration.
 */
package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * Base class for ConcurrentIterator implementations.
 *
 */
public abstract class ConcurrentIteratorAdapter implements ConcurrentIterator {

    private static final Object UNFETCHED = new Object();
    protected static final Object POISON = new Object();

    private Object next = UNFETCHED;
    
    protected abstract Object removeNext() throws InterruptedException, ExecutionException;

    @Override
    public boolean hasNext() throws InterruptedException, ExecutionException {
        // POISON stays buffered, so after the end every hasNext returns false without calling
        // removeNext.
        if (next == POISON) {
            return false;
        }
        if (next == UNFETCHED) {
            // On an interrupted thread hasNext returns false without fetching, and the interrupt
            // flag is left set.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            next = removeNext();
        }
        return next != POISON;
    }
    
    @Override
    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object ret = next;
        next = UNFETCHED;
        return ret;
    }

    /**
     * Called for cleanup before throwing an Exception.
     */
    protected void close() {
        next = UNFETCHED;
    }
    
}
