package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.WorkerController;

/**
 * Runs the workers of an InOutQueuedWorkerFactory and, when they are done, puts the end marker
 * into their output queue.
 */
public class InOutQueuedWorkerController extends WorkerController {

    /**
     * Volatile so that isStarted sees the value set by the thread running call().
     */
    private volatile boolean started;

    public InOutQueuedWorkerController(int workerCount, InOutQueuedWorkerFactory workerFactory, Timeout timeout) {
        super(workerCount, workerFactory, timeout);
    }

    public Object call() throws Exception {
        started = true;
        try {
            return super.call();
        } finally {
            // A cancel interrupts this thread; the flag is cleared so that the end marker still
            // gets into the queue, and set again afterwards.
            boolean interrupted = Thread.interrupted();
            ((InOutQueuedWorkerFactory) workerFactory).getOutputQueue().put(WorkUnitData.END);
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stays true once call() has begun, also after it ended.
     */
    boolean isStarted() {
        return started;
    }

    /**
     * The workers put their outputs into the queue and return nothing to fold.
     */
    protected Object processWorkerResult(Object workerResult, Object collectorResult) {
        return null;
    }
}
