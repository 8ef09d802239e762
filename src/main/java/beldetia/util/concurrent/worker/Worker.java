package beldetia.util.concurrent.worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class is intended to be the root of the worker classes. Subclasses must override the work() method,
 * which will be executed after the started thread.
 */
public abstract class Worker implements Runnable, Future {

    protected static final Logger logger = Logger.getLogger(Worker.class.getName());

    /**
     * The queue this worker joins when it is done.
     */
    private BlockingQueue completionQueue;

    /**
     * Runs the work and puts this worker into the completion queue when finished.
     */
    private final FutureTask futureTask = new FutureTask(new Callable() {

        public Object call() throws Exception {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("About to start working...");
            }
            // An exception thrown by work() is stored, and get() rethrows it wrapped in an
            // ExecutionException.
            return work();
        }
    }) {

        protected void done() {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Done! About to join the completion queue...");
            }
            // FutureTask calls done() on normal completion, on failure and on cancellation. Every
            // worker that reaches a final state therefore joins the completion queue exactly once,
            // and WorkerController.joinWorkers counts on that. The queue must be set before the
            // task can finish.
            completionQueue.add(Worker.this);
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // FutureTask.run executes the callable at most once, so running or submitting the same
        // worker again does nothing.
        this.futureTask.run();
    }

    /**
     * Subclasses must implement this method for implementing the work. It is allowed to throw an exception.
     * 
     * @return the result of the work
     * @throws Exception
     *             if the work fails
     */
    protected abstract Object work() throws Exception;

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.Future#cancel(boolean)
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Passing true interrupts the thread running work(). A worker cancelled before it starts
        // still fires done() and enters the queue.
        return this.futureTask.cancel(mayInterruptIfRunning);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.Future#isCancelled()
     */
    public boolean isCancelled() {
        return this.futureTask.isCancelled();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.Future#isDone()
     */
    public boolean isDone() {
        return this.futureTask.isDone();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.Future#get()
     */
    public Object get() throws InterruptedException, ExecutionException {
        return this.futureTask.get();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
     */
    public Object get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return this.futureTask.get(timeout, timeUnit);
    }

    /**
     * This property will be set by the {@link WorkerController} implementation.
     * 
     * @return the completion queue
     */
    public BlockingQueue getCompletionQueue() {
        return completionQueue;
    }

    /**
     * Sets the <code>completionQueue</code> property.
     * 
     * @param completionQueue
     *            The completionQueue to set.
     */
    public void setCompletionQueue(BlockingQueue completionQueue) {
        this.completionQueue = completionQueue;
    }
}
