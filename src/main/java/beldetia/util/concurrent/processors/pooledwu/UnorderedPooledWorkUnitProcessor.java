/*
 * Hands results to readers in completion order: tasks go through an ExecutorCompletionService that
 * puts each finished future onto completionQueue, and removeNext takes whichever finished first.
 * Because the poison pill may complete before earlier tasks, removeNext reports the end only once
 * the pill has been taken and pendingCount is back to zero. Futures stay in submittedFutures until
 * read, so internalCleanup can cancel those still outstanding.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnorderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase 
{
    Logger logger = LogUtil.getLogger(UnorderedPooledWorkUnitProcessor.class);

    private ExecutorCompletionService completionService;
    /**
     * The completion service's queue, there from the start, so a reader need not wait for the
     * first submit.
     */
    private BlockingQueue completionQueue = new LinkedBlockingQueue();
    /**
     * Submitted, the poison pill included, and not yet taken.
     */
    private AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Set when the pill's future is read; from then on removeNext returns POISON as soon as
     * nothing is pending.
     */
    private boolean poisonTaken;
    private ConcurrentLinkedQueue submittedFutures = new ConcurrentLinkedQueue();  

    protected Object removeNext() throws InterruptedException, ExecutionException 
    {
        // The pill can finish before the tasks submitted ahead of it: the end comes only once
        // every one of them has been taken.
        if (poisonTaken && pendingCount.get() == 0) {
            return POISON;
        }
        Future future = (Future)completionQueue.take();
        pendingCount.decrementAndGet();
        Object result = future.get();
        submittedFutures.remove(future);
        // Example: A and B are submitted, then the pill, which finishes first; the count drops
        // from 3 to 2, poisonTaken is set and the recursive call returns A (count 1); the next
        // call returns B (count 0); the call after returns POISON.
        if (result == POISON) {
            poisonTaken = true;
            return removeNext();
        }
        return result;
    }

    protected void submit(Callable callable) throws InterruptedException 
    {
        // Built on first submit because getExecutorService is given the Callable being submitted.
        if (completionService == null) {
            ExecutorService executorService = getExecutorService(callable);
            completionService = new ExecutorCompletionService(executorService, completionQueue);
        }
        
        // Incremented before submitting so the count is never below the number of futures that can
        // still be taken.
        pendingCount.incrementAndGet();
        Future future = completionService.submit(callable);
        submittedFutures.add(future);
    }

    public void internalCleanup(Timeout timeout) throws InterruptedException, ExecutionException, TimeoutException
    {
        int tasksCancelled = 0;
        
        if(logger.isLoggable(Level.FINE)) logger.fine("cancelTasks BEGIN");
    
        Future future;
        for (Iterator it = submittedFutures.iterator(); it.hasNext(); )
        {
            future = (Future)it.next();
            if(future.cancel(true)) tasksCancelled++;
        }
        
        if(logger.isLoggable(Level.FINE)) logger.fine("cancelTasks: "+tasksCancelled+" task(s) cancelled");
    }

    /**
     * Unlike the base class, a factory is accepted and ignored here.
     */
    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) 
    {
    }

    public void setWorkUnitInputProducer(InputProducer workUnitInputProducer) 
    {
        super.setWorkUnitInputProducer(workUnitInputProducer);
    }

    public void cancel() 
    {
    }

    public boolean isCanceled() 
    {
        return false;
    }

    public void setMaxOutputQueueSize(int maxOutputQueueSize)
    {
        throw new UnsupportedOperationException();
    }
}
