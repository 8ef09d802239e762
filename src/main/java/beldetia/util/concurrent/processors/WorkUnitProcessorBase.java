/*
 * Runs a pool of queued workers under a controller and hands their WorkUnitData results to readers
 * through one bounded output queue. start() must come first: it swaps the factory's input producer
 * for a synchronized proxy, sizes and installs the output queue, and submits the controller to
 * WorkUnitManager. cancel, cleanup and isCanceled use the future and controller that start
 * creates. Readers pull through removeNext, which also wakes one thread waiting on the proxy's
 * monitor once the queue drains below four fifths of its capacity. cleanup cancels, drains the
 * queue until hasNext fails, then waits for the controller.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simplifies processing WorkUnit-s:
 * -wraps InputProducer: notifies consumers when it runs out of inputs 
 * -implements "cineration" when no more inputs are available (when InputProducer returns
 *  false on hasNext())
 * -allows to set maximum outputQueue size
 */
public class WorkUnitProcessorBase extends WorkUnitDataIterator implements ConcurrentProcessor
{
    /**
     * Given to the controller as its Timeout when start builds it.
     */
    public static final long TIMEOUT_MILLIS = 60*1000;

    public static final boolean FLAG = true;

    private static final Logger logger = Logger.getLogger(WorkUnitProcessorBase.class.getName());
    
    private int workerThreadCount;

    private InputProducer originalInputProducer;
    protected InputProducer proxyInputProducer;
    protected InOutQueuedWorkerFactory workerFactory;
    
    /**
     * Zero means unset: start replaces it with a default, and setMaxOutputQueueSize rejects any
     * call once it is nonzero.
     */
    private int maxOutputQueueSize;

    /**
     * Bounded to maxOutputQueueSize and handed to the worker factory in start; removeNext takes
     * from it and cancel may offer the end marker into it.
     */
    protected LinkedBlockingQueue outputQueue;

    protected Future workerFuture;

    private InOutQueuedWorkerController controller;

    public WorkUnitProcessorBase(InOutQueuedWorkerFactory workerFactory)
    {
        this.workerFactory = workerFactory;
    }

    public void setWorkerThreadCount(int workerThreadCount)
    {
        this.workerThreadCount = workerThreadCount;
    }
    
    public void start() throws ExecutionException
    {
        wrapInputProducer(); // proxying original InputProducer: allows to handle and
                             // acknowledge "nice" stop when there are no more inputs
        
        if (maxOutputQueueSize == 0) {
            // The default scales with CPU count: on 8 processors the queue holds 800 items, and
            // removeNext's wake-up threshold becomes 640.
            maxOutputQueueSize = (Runtime.getRuntime().availableProcessors())*100;
        }
        
        outputQueue = new LinkedBlockingQueue(maxOutputQueueSize);
        
        workerFactory.setOutputQueue(outputQueue);

        controller = new InOutQueuedWorkerController(workerThreadCount, workerFactory, 
            new Timeout(TIMEOUT_MILLIS));
        workerFuture = WorkUnitManager.getInstance().submit(controller);
    }
    
    private void wrapInputProducer()
    {
        originalInputProducer = workerFactory.getInputProducer();
        // Both methods synchronize on the proxy itself, so calls into the original producer are
        // serialized and the proxy's monitor is the one removeNext notifies on.
        proxyInputProducer = new InputProducer() {
            public synchronized Object getNext() throws InterruptedException, ExecutionException 
            {
                return originalInputProducer.getNext();
            }

            public synchronized boolean hasNext() throws InterruptedException, ExecutionException 
            {
                boolean hasNext = originalInputProducer.hasNext();
                if (!hasNext) {
                    if(logger.isLoggable(Level.FINEST)) logger.finest("InputProducer proxy: Notifying all");
                    // Wakes every thread waiting on the proxy's monitor when inputs run out;
                    // calling notifyAll is legal here because the synchronized method holds that
                    // lock.
                    notifyAll();    
                }
                return hasNext;
            }
        };
        
        workerFactory.setInputProducer(proxyInputProducer);
    }
    
    protected WorkUnitData removeNext() throws InterruptedException, ExecutionException 
    {
        Object item = outputQueue.take();
        
        // Integer arithmetic: with capacity 800 the check is size < 640, so a waiter on the proxy
        // is woken only after the queue has drained below four fifths.
        if (outputQueue.size() < maxOutputQueueSize*4/5) {
            // notify requires holding the proxy's monitor, the same lock its synchronized methods
            // use; only one waiter is woken per take.
            synchronized(proxyInputProducer) {
                proxyInputProducer.notify();
            }            
        }
        
        // Queue-size statistics are gathered only while FINE logging is on.
        if(logger.isLoggable(Level.FINE)) {
            debugStat.sample();
        }
        
        return (WorkUnitData)item;
    }
    
    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException 
    {
        cleanup(Long.MAX_VALUE);
    }
      
    public void cleanup(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException 
    {
        Timeout timeout = new Timeout(timeoutMillis);
        
        Throwable error = null;
        
        // Cancel first so that workers stop and, if the controller never ran, an end marker is
        // queued for the drain below to reach.
        cancel();
        
        // unblocking WorkUnitProcessorOutputQueue workers:
        while (hasNext()) {
            try {
                // Each failed read overwrites error, so only the last failure that unwrapError
                // keeps survives the drain.
                getNext();
            }catch (Throwable ex) {
                error = unwrapError(ex);
            }
        }
        
        // The controller's future is awaited only when draining went cleanly; after cancel its get
        // normally throws CancellationException, which unwrapError discards.
        if (error == null) {
            try {
                workerFuture.get();
            }catch (Throwable ex) {
                error = unwrapError(ex);
            }
        }

        if (error != null) {
            if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Error", error);

            // Throwables are ordered explicitly here.
            if (error instanceof InterruptedException) { 
                throw (InterruptedException)error;
            }else if (error instanceof ExecutionException) {
                throw (ExecutionException)error;
            }else if (error instanceof TimeoutException) {
                throw (TimeoutException)error;
            }else {
                // Any other throwable, such as a RuntimeException, is wrapped so callers see only
                // the declared exception types.
                throw new ExecutionException(error);
            }
        }
    }

    /**
     * Returns null for failures expected during shutdown: interruption (after restoring the
     * thread's interrupt flag), cancellation, and an ExecutionException caused by cancellation;
     * any other throwable is returned unchanged.
     */
    private Throwable unwrapError(Throwable t)
    {
        Throwable result = null;
        if (t instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }else if (t instanceof CancellationException) {
            // this is expected - ignore
        }else if (t instanceof ExecutionException) {
            Throwable cause = t.getCause();                   
            if (cause instanceof CancellationException) {
                // this is expected - ignore
            }else {
                result = t; // returning for the caller to decide what to do with it
            }
        }else {
            result = t; // returning for the caller to decide what to do with it
        }

        if (result != null && logger.isLoggable(Level.FINE)) 
            logger.log(Level.FINE, "Error while \"unblocking\" results", result);
        
        return result;
    }

    public void setMaxOutputQueueSize(int maxOutputQueueSize)
    {
        // Only one nonzero setting is allowed, and once start has applied the default the value is
        // nonzero, so the size must be set before start.
        if(this.maxOutputQueueSize != 0) throw new IllegalStateException("maxOutputQueueSize already set to "+this.maxOutputQueueSize);
        this.maxOutputQueueSize = maxOutputQueueSize;
    }
    
    public void cancel()
    {
        workerFuture.cancel(true);
        // A controller cancelled before it ran puts no end marker, and no worker has filled the
        // queue; one that has started puts it itself.
        if (!controller.isStarted()) {
            outputQueue.offer(WorkUnitData.END);
        }
    }
    
    public boolean isCanceled()
    {
        return workerFuture.isCancelled();
    }
    
    /**
     * Accumulates the output-queue sizes seen by removeNext and logs min, max and integer average
     * per window of 10000 samples, then resets; sizes summing to 5,000,000 in a window log an
     * average of 500.
     */
    private class DebugStat {
        private int count = 0;
        private int minSize = Integer.MAX_VALUE;
        private int maxSize = 0;
        private int sizeSum = 0;
        
        public void sample()
        {
            int size = outputQueue.size();
            
            count++;
            minSize = Math.min(minSize, size);
            maxSize = Math.max(maxSize, size);
            sizeSum += size;
            
            if (count%10000 == 0) {
                logger.fine("oqSizeMin="+minSize+", oqSizeMax="+maxSize+", oqSizeAvg="+sizeSum/count);
                count = 0;
                minSize = Integer.MAX_VALUE;
                maxSize = 0;
                sizeSum = 0;
            }
        }
    }
    
    public DebugStat debugStat = new DebugStat(); 
}
