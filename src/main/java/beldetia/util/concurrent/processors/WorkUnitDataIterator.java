package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.util.ConcurrentIterator;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * ConcurrentIterator over the WorkUnitData that removeNext takes; it ends at the end marker.
 */
public abstract class WorkUnitDataIterator implements ConcurrentIterator {

    /**
     * Taken but not yet read; after the end marker it stays there, so hasNext stays false.
     */
    private WorkUnitData next;

    /**
     * Called only while nothing is held, so after END it is never called again; may block.
     */
    protected abstract WorkUnitData removeNext() throws InterruptedException, ExecutionException;

    public boolean hasNext() throws InterruptedException, ExecutionException {
        if (next == null) {
            next = removeNext();
        }
        return next != WorkUnitData.END;
    }

    /**
     * A unit that failed for its input comes out here as ExecutionException; the following
     * results can still be read.
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            // Also after the end marker, which stays held.
            throw new NoSuchElementException();
        }
        WorkUnitData data = next;
        // Cleared before getResult, which may throw, so a failed input is not returned again by
        // the next getNext.
        next = null;
        return data.getResult();
    }
}
