/*
 * Base for workers that process inputs one at a time on a pooled thread: work() renames the thread
 * for the duration and delegates to work0(), which calls the subclass's processInput until it
 * returns false, the thread is interrupted or the worker is cancelled.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.worker.Worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public abstract class WorkUnitWorker extends Worker
{
    /**
     * Static, so it is shared across all worker classes and each run gets a distinct number in its
     * thread name.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    protected WorkUnit workUnit;

    protected InputProducer inputProducer;
    protected BlockingQueue outputQueue;

    private int processedCount;
    
    protected WorkUnitWorker(InputProducer inputProducer, WorkUnit workUnit, BlockingQueue outputQueue) 
    {
        this.workUnit = workUnit;
        this.inputProducer = inputProducer;
        this.outputQueue = outputQueue;
    }

    protected Object work() throws Exception
    {
        // The name is restored in finally because the pool thread may run other tasks afterwards.
        String oldName = Thread.currentThread().getName();
        try {
            int threadId = threadCounter.getAndIncrement();
            Thread.currentThread().setName(getClass().getName()+"#"+threadId+"["+workUnit.getClass().getName()+"]");
            
            return work0();
        }finally {
            Thread.currentThread().setName(oldName);            
        }
    }

    protected Object work0() throws Exception
    {
       if(logger.isLoggable(Level.FINEST)) logger.finest("Starting work...");

       while (!Thread.currentThread().isInterrupted() && !isCancelled())
       {
            if(logger.isLoggable(Level.FINEST)) logger.finest("Processed: "+processedCount);

            if(!processInput()) return null;

            // Counts only inputs for which processInput returned true; the count is logged at
            // FINEST before each pass.
            processedCount++;
        }
        return null;
    }

    /**
     * 
     * @return false if no further processing can be done
     */
    protected abstract boolean processInput() throws Exception;
}
