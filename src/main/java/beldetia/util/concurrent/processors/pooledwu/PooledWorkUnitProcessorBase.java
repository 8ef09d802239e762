/*
 * Feeds Callables from an InputProducer into WorkUnitManager's pool while limiting how many run at
 * once. start submits this object, and its call() is the producer loop: it reads each Callable,
 * takes a semaphore permit, and passes a wrapper that returns the permit on completion to the
 * subclass's submit. However the loop ends, a poison-pill task returning POISON is submitted last.
 * Subclasses decide how results are queued and read through submit, removeNext and
 * internalCleanup; cleanup stops or awaits the producer task, then runs internalCleanup.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pooled WorkUnitProcessor base implementation.
 */
public abstract class PooledWorkUnitProcessorBase extends ConcurrentIteratorAdapter implements ConcurrentProcessor, Callable
{
    private static final Logger logger = LogUtil.getLogger(PooledWorkUnitProcessorBase.class);

    private int workerThreadCount;
    
    /**
     * Set by start and read by cleanup; cleanup before start hits a NullPointerException inside
     * its try, which is rethrown wrapped in RuntimeException.
     */
    private AtomicReference producerFuture = new AtomicReference();
    private InputProducer inputProducer;
    
    /**
     * Created lazily from the first input so the concurrency degree can be derived from that
     * Callable when no thread count was set.
     */
    private Semaphore throttle;
    
    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory)
    {
        throw new UnsupportedOperationException();
    }

    public void setWorkUnitInputProducer(InputProducer inputProducer)
    {
        this.inputProducer = inputProducer;
    }
    
    public void setWorkerThreadCount(int workerThreadCount)
    {
        this.workerThreadCount = workerThreadCount;
    }

    public void cancel()
    {
    }

    public boolean isCanceled()
    {
        return false;
    }
    
    protected ExecutorService getExecutorService(Callable task)
    {
        return WorkUnitManager.getInstance();
    }
    
    protected abstract void submit(Callable callable) throws InterruptedException;
    
    public Object call() throws Exception
    {
        try {
            // The loop ends either when inputs run out or on the interrupt that cleanup's
            // cancel(true) delivers.
            while (inputProducer.hasNext() && !Thread.currentThread().isInterrupted()) 
            {
                Callable callable = (Callable)inputProducer.getNext();
                ensureThrottle(callable);
                
                // Blocks once concurrDegree tasks are running: with 4 permits the fifth input
                // waits until one of the first four returns and its wrapper releases a permit.
                throttle.acquire();
                submit(new SemaphoringCallable(callable));
            }

            if(logger.isLoggable(Level.FINE)) logger.fine("ParallelWorkProcessorBase reader thread: interrupt status on leaving: "+Thread.currentThread().isInterrupted());
          
        }catch (InterruptedException ex) {
            if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Cancelled -- no action", ex);
            // Interruption ends production quietly; the finally block still submits the pill.
            return null;
        }catch (Exception ex) {
            if(logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Error while processing callable producer: ", ex);
            throw ex;
        }finally {
            // Runs on every exit path so readers reach the end marker; the pill is not wrapped and
            // takes no permit.
            submit(poisonPill());
        }
        
        return null;
    }
    
    private class SemaphoringCallable implements Callable
    {
        private Callable task;
        
        public SemaphoringCallable(Callable task) 
        {
            this.task = task;
        }
        
        public Object call() throws Exception
        {
            try {
                return task.call();
            }finally {
                // Released in finally so a failing task cannot keep its permit and block the
                // producer.
                throttle.release();
            }
        }
    }
    
    private Callable poisonPill()
    {
        return new Callable(){
            public Object call() throws Exception
            {
                return POISON;
            }};
    }
    
    private void ensureThrottle(Callable callable)
    {
        if(throttle == null)
        {
            int concurrDegree = workerThreadCount;
            // Zero means unset: the degree is asked of WorkUnitManager for this Callable.
            if(concurrDegree == 0) concurrDegree = WorkUnitManager.getConcurrDegree(callable);
            
            this.throttle = new Semaphore(concurrDegree);
            
            if(logger.isLoggable(Level.FINE)) logger.fine(callable.getClass().getName()+" will be throttled at concurrency degree "+concurrDegree);
        }
    }
        
    public void start() 
    {
        ExecutorService executorService = WorkUnitManager.getInstance();
        Future future = executorService.submit(this);
        producerFuture.set(future);
    }

    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException
    {
        cleanup(Long.MAX_VALUE);
    }
    
    public void cleanup(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException
    {
        Timeout timeout = new Timeout(timeoutMillis);

        Throwable error = null;
        
        try {
            Future future = (Future)producerFuture.get();
            // cancel fails only if the producer task has already finished; get then returns or
            // reports its failure, waiting at most timeout.getRestTimeout() milliseconds.
            if(!future.cancel(true))
            {
                future.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
            }
        }catch (CancellationException ex) {
            if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Task cancelled - no action", ex);
        }catch (Throwable t) {
            error = t;
        }
        
        try {
            // Runs even when stopping the producer failed; its own errors are only logged, so the
            // producer's error is the one rethrown.
            internalCleanup(timeout);
        }catch (Throwable t) {
            if(logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "error", t);
        }
        
        if(error != null) 
        {
            if(logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "error", error);

            if(error instanceof InterruptedException) throw (InterruptedException)error;
            else if(error instanceof ExecutionException) throw (ExecutionException)error;
            else if(error instanceof TimeoutException) throw (TimeoutException)error;
            else throw new RuntimeException(error);
        }
    }
    
    protected abstract void internalCleanup(Timeout timeout) throws InterruptedException, ExecutionException, TimeoutException;
}
