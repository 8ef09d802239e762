package beldetia.util.concurrent;

/**
 * Creates the work units of a processor or a pool.
 */
public interface WorkUnitFactory {

    /**
     * An exception here is thrown from InOutQueuedWorkerFactory.createWorker.
     */
    public WorkUnit createWorkUnit() throws Exception;
}
