package beldetia.util.concurrent.util;

/**
 * Receiving end of a hand-over queue: items are put, and close() marks their end.
 */
public interface OutputQueue {

    public void put(Object obj) throws InterruptedException;

    /**
     * Once the items put before it are read, the reading side's hasNext turns false.
     */
    public void close() throws InterruptedException;
}
