/*
 * Lets producers put items into a blocking queue and a consumer read them as an iterator, with
 * close adding an end marker.
 */
package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Iterates over the items put into a BlockingQueue; close() marks the end of the items.
 *
 */
public class BlockingQueueIterator implements ConcurrentIterator, OutputQueue {

    /**
     * Means no item has been taken from the queue yet, so the next hasNext must block on take.
     */
    private static final Object UNREAD = new Object();
    /**
     * Added by close. Once read it stays in next, so every later hasNext returns false without
     * blocking.
     */
    private static final Object END = new Object();

    private BlockingQueue queue;
    private Object next = UNREAD;

    public BlockingQueueIterator(BlockingQueue queue) {
        this.queue = queue;
    }
    
    public BlockingQueueIterator(int capacity) {
        queue = new LinkedBlockingQueue(capacity);
    }

    public void put(Object obj) throws InterruptedException {
        queue.put(obj);
    }

    public void close() throws InterruptedException {
        queue.put(END);
    }

    private void fetch() throws InterruptedException {
        if (next == UNREAD) {
            next = queue.take();
        }
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        fetch();
        return next != END;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if(hasNext()) {
            Object ret = next;
            // Resetting to UNREAD makes the following hasNext take a fresh item.
            next = UNREAD;
            return ret;
        }
        throw new NoSuchElementException();
    }

}
