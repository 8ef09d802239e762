package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates workerCount workers from the factory and submits them. It then folds their results in
 * completion order through processWorkerResult.
 */
public abstract class WorkerController implements Callable {

    private static final Logger logger = Logger.getLogger(WorkerController.class.getName());
    /**
     * Finished workers are put into this queue.
     */
    private BlockingQueue completionQueue = new LinkedBlockingQueue();
    /**
     * @see WorkerController#cancel()
     */
    private boolean cancelled;
    /**
     * @see WorkerController#getError()
     */
    private Throwable error;

    /**
     * Contains the initiated workers. We will use them, if aborting prematurely the start method.
     */
    private Vector workers = new Vector(200);
    /**
     * The count of started workers.
     */
    private int startedCount;

    /**
     * @see WorkerController#call()
     */
    private Object result;

    /**
     * The count of parallel workers. The concrete implementation must decide, how many workers will be created. If it
     * is 0, the concurrency degree of the work unit manager is used.
     */
    protected int workerCount;

    /**
     * Controllers can independently operate creating their workers. Tthe controller shall possess a WorkerFactory
     * instance that is able to create workers.
     */
    protected WorkerFactory workerFactory;

    protected Timeout timeout;



    public WorkerController(int workerCount, Timeout timeout) {
        this.workerCount = workerCount;
        this.timeout = timeout;
    }

    public WorkerController(int workerCount, WorkerFactory workerFactory, Timeout timeout) {
        this.workerCount = workerCount;
        this.workerFactory = workerFactory;
        this.timeout = timeout;
    }



    /**
     * Start must come before join, because join waits for exactly the number of workers start
     * managed to submit. With none submitted the result stays null.
     */
    public Object call() throws Exception {
        startWorkers();
        joinWorkers(timeout);
        return getResult();
    }

    /**
     * At the moment, only this implementation is present, however, using strategies, queueing results, etc, this method
     * would make sence.
     * 
     * @return Object
     */
    protected Object getResult() {
        return result;
    }

    /**
     * It creates the workers according to the factory, and submit them to the ThreadPool Manager.
     */
    protected void startWorkers() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting workers...");
        }
        try {
            // set the workerCount, if not given
            Worker firstWorker = createWorker();
            // Null only when cancel() came first. Nothing gets submitted, so joinWorkers loops
            // zero times.
            if (firstWorker == null) { // cancelled
                return;
            }
            if (workerCount == 0) {
                // The first worker counts as one of the total. Example: a default thread count of
                // 8 creates 7 more in the loop below.
                workerCount = WorkUnitManager.getConcurrDegree(firstWorker);
            }
            // start other workers
            for (int i = 1; i < workerCount; i++) {
                createWorker();
            }
            // Submission begins only after all workers exist. A failure during creation therefore
            // submits none, and cancel() below cancels the ones already created.
            for (int i = 0; i < workers.size(); i++) {
                WorkUnitManager.getInstance().submit((Runnable) workers.get(i));
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Worker started.");
                }
                // Counts only successful submissions; joinWorkers takes exactly this many entries
                // from the queue.
                startedCount++;
            }
        } catch (Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "An error occurred during start" + t);
            }
            setError(t);
            cancel();
        }
    }

    public Throwable getError() {
        return error;
    }

    protected void setError(Throwable error) {
        // The first error wins, so later failures from workers being cancelled do not hide the
        // original cause.
        if (this.error == null) {
            this.error = error;
        }
    }

    /**
     * Creates a worker with factory and set up with a lock.
     * 
     * @return the created worker or null, if there is a cancel() call during creating worker
     * @throws Exception
     *             if any error happens
     */
    protected synchronized Worker createWorker() throws Exception {
        // Shares the lock with cancel(). A worker is therefore never added after cancel() has
        // walked the list, where it would escape cancellation.
        if (cancelled) {
            return null;
        }
        Worker w = workerFactory.createWorker();
        w.setCompletionQueue(completionQueue);
        workers.add(w);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Worker created.");
        }
        return w;
    }

    protected void joinWorkers(Timeout timeout) throws Exception {
        // One take per submitted worker. Finished, failed and cancelled workers each enter the
        // queue once, through Worker.done().
        for (int i = 0; i < startedCount; i++) {
            try {
                // interrupted() also clears the flag. A pending interrupt becomes a cancel, and
                // the loop keeps draining the queue.
                if (Thread.interrupted()) {
                    cancel();
                }
                Future future;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Taking from completion queue...");
                }
                // Waits only for the rest of the time budget. A worker still running when it is
                // used up makes this a timeout.
                future = (Future) completionQueue.poll(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
                if (future == null) {
                    throw new TimeoutException();
                }
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Taken from completion queue");
                }
                // The accumulated result is null on the first call.
                result = processWorkerResult(
                        future.get(timeout.getTimeout(), TimeUnit.MILLISECONDS),
                        result);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Got result");
                }
            } 
            catch (InterruptedException e) {
                // if anyone is watching our thread, cancel is called
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "interruptedException", e);
                }
                cancel();
            } catch (CancellationException e) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "cancellationException", e);
                }
            } // the time budget ran out
            catch (TimeoutException e) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "timeoutException", e);
                }
                setError(e);
                cancel();
            } 
            catch (Throwable e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Error in worker", e);
                }
                // A failure in work() arrives as an ExecutionException. It is recorded and the
                // remaining workers are cancelled.
                setError(e);
                cancel();
            }
        }
        // A checked or runtime Exception is rethrown as is; any other Throwable is wrapped in a
        // RuntimeException.
        Throwable th = getError();
        if (th != null) {
            if (th instanceof Exception) {
                throw (Exception) th;
            }
            throw new RuntimeException(th);
        }
    }

    /**
     * Called only from joinWorkers, on a single thread, once per worker whose get() returned, in
     * completion order.
     */
    protected abstract Object processWorkerResult(Object workerResult, Object collectorResult);

    /**
     * Cancels all workers currently in the start queue or running.
     */
    public synchronized void cancel() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("cancel BEGINS");
        }
        // A second call does nothing, so the error paths may call cancel() freely.
        if (cancelled) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Already cancelled");
            }
            return; // ensures that it is really cancelled only once
        }
        cancelled = true;

        int cancelledNum = 0;
        for (Iterator iter = workers.iterator(); iter.hasNext();) {
            try {
                Future w = (Future) iter.next();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("About to cancel...");
                }
                // Returns false for workers that already finished, and only true results are
                // counted.
                if (w.cancel(true)) {
                    cancelledNum++;
                }
            } catch (Throwable t) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Error while canceling long running work units." + t);
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelWorkers: " + cancelledNum + " worker(s) cancelled");
        }
    }

    public synchronized boolean isCanceled() {
        return cancelled;
    }

    public void setWorkerFactory(WorkerFactory workerFactory) {
        this.workerFactory = workerFactory;
    }
}
