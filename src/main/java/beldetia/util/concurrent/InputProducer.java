package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Source of the inputs that a processor hands to its work units.
 */
public interface InputProducer {

    /**
     * Workers of InOutQueuedWorkerFactory call this and getNext under one lock on the producer.
     */
    public boolean hasNext() throws InterruptedException, ExecutionException;

    public Object getNext() throws InterruptedException, ExecutionException;
}
