package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor subclass, which implements a ThreadPoolExecutor that never 
 *  rejects any job.
 *  IMPORTANT: the executor service may throw an exception except the SEVERE errors.
 *  
 */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {
   
   /**
    * Fair semaphore with maximumPoolSize permits. execute takes one and afterExecute returns it,
    * so at most that many tasks are queued or running at once. Further callers block instead of
    * being rejected.
    */
   private final Semaphore slots;

    public BlockingThreadPoolExecutor(
			int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime, 
			TimeUnit unit,
			BlockingQueue workQueue, 
			ThreadFactory threadFactory
	) {
		super(
				corePoolSize, 
				maximumPoolSize,
                keepAliveTime, 
                unit, 
                workQueue, 
                threadFactory, 
                new ThreadPoolExecutor.AbortPolicy()
        );
		this.slots = new Semaphore(maximumPoolSize, true);
	}

	public BlockingThreadPoolExecutor(int poolSize, ThreadFactory factory) {
		// Core and maximum sizes are equal, so the 120 second keep-alive does not shrink the pool.
		this(
				poolSize, 
				poolSize, 
				120L, 
				TimeUnit.SECONDS, 
				new LinkedBlockingQueue(),
				factory
        );
	}

	public BlockingThreadPoolExecutor(int corePoolSize, int maximumPoolSize) {
        this(
				corePoolSize, 
				maximumPoolSize, 
				120L,
                TimeUnit.SECONDS, 
                new LinkedBlockingQueue(),
                Executors.defaultThreadFactory()
        );
    }

    public BlockingThreadPoolExecutor(int poolSize) {
        this(
				poolSize, 
				poolSize, 
				120L,
                TimeUnit.SECONDS, 
                new LinkedBlockingQueue(),
                Executors.defaultThreadFactory()
        );
    }

	public void execute(Runnable command) {
		try {
			slots.acquire();
		} catch (InterruptedException e) {
			// If interrupted while waiting, it still waits for a permit, restores the interrupt
			// flag and passes the task on.
			slots.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
		super.execute(command);
	}
	
	protected void afterExecute (Runnable r, Throwable t) {
	    // Runs after every task, whether it returned normally or threw.
	    slots.release();
	}
}
