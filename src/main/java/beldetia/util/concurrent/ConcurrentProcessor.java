package beldetia.util.concurrent;

import beldetia.util.concurrent.util.ConcurrentIterator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Processes inputs on several threads; its results are read through the iterator, and cleanup()
 * ends the processing.
 */
public interface ConcurrentProcessor extends ConcurrentIterator {

    public void setWorkerThreadCount(int workerThreadCount);

    public void setMaxOutputQueueSize(int maxOutputQueueSize);

    /**
     * After start, the results are read through hasNext and getNext, as the example and the tests
     * do.
     */
    public void start() throws ExecutionException;

    /**
     * The tests also call this right after start, to end a producer that never runs dry.
     */
    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException;

    public void cleanup(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException;

    public void cancel();

    public boolean isCanceled();
}
