package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;

/**
 * Iterator whose hasNext() may block until the next item is there.
 */
public interface ConcurrentIterator {

    public boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Call only after hasNext returned true; past the end the iterators shown throw
     * NoSuchElementException.
     */
    public Object getNext() throws InterruptedException, ExecutionException;
}
