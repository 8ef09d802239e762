/*
 * Keeps results in input order: every submitted task's future joins one FIFO queue, and removeNext
 * takes the head and blocks on its result even when later tasks have already finished. The queue
 * holds at most processors*100 futures, so submit, called from the base class's producer loop,
 * waits for readers once that many are outstanding. internalCleanup logs the queue statistics
 * gathered by removeNext and cancels the futures still queued.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputOrderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase
{
    public static Logger logger = LogUtil.getLogger(InputOrderedPooledWorkUnitProcessor.class);

    private BlockingQueue pendingFutures;

    private long queueSizeSum;
    private long maxQueueSize;
    private long sampleCount;
    
    public InputOrderedPooledWorkUnitProcessor()
    {
        // bounded queue: submit blocks while too many results are pending
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        pendingFutures = new LinkedBlockingQueue(availableProcessors*100);
    }
    
    protected void submit(Callable callable) throws InterruptedException
    {
        pendingFutures.put(WorkUnitManager.getInstance().submit(callable));
    }

    protected Object removeNext() throws InterruptedException, ExecutionException
    {
        Future future = (Future)pendingFutures.take();
        
        // Sampled after the take, so a full queue of 800 reports 799.
        long queueSize = pendingCount();
        maxQueueSize = Math.max(queueSize, maxQueueSize);
        queueSizeSum += queueSize;
        sampleCount++;
        
        // Blocks until this particular task finishes; a failed task surfaces here as
        // ExecutionException.
        return future.get();
    }

    public void internalCleanup(Timeout timeout) throws InterruptedException, ExecutionException, TimeoutException
    {
        int tasksCancelled = 0;

        if(logger.isLoggable(Level.FINE))
        {
            long avgQueueSize = sampleCount == 0 ? 0 : queueSizeSum/sampleCount;
            logger.fine("waitingFuturesQueue: sampleSize="+sampleCount+", avgQueueSize="+avgQueueSize+", maxQueueSize="+maxQueueSize);
        }
        
        for (Iterator it = pendingFutures.iterator(); it.hasNext(); )
        {
            Future future = (Future)it.next();
            // cancel returns false for tasks already done, so the count covers only tasks actually
            // cancelled.
            if(future.cancel(true)) tasksCancelled++;
        }

        if(logger.isLoggable(Level.FINE)) logger.fine(tasksCancelled+" task(s) cancelled");
    }

    private int pendingCount()
    {
        return pendingFutures.size();
    }

    public void setMaxOutputQueueSize(int maxOutputQueueSize)
    {
        // The pending-futures capacity is fixed in the constructor.
        throw new UnsupportedOperationException();
    }
}
