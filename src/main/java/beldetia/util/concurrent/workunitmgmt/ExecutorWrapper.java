/*
 * Adapts any Executor to the ExecutorService interface. Tasks always run through execute, which
 * passes them to the delegate; the submit and invoke methods inherited from
 * AbstractExecutorService wrap tasks and reach that same execute. Lifecycle queries and shutdown
 * are passed on only when the delegate is itself an ExecutorService. Otherwise they throw
 * UnsupportedOperationException.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This is only an intermediate object
 *
 * The delegate can be either Executor or ExecutorService
 *  
 */
class ExecutorWrapper extends AbstractExecutorService {
	
    
	/**
	 * The wrapped executor.
	 */
	private Executor delegate;
    
    /**
     * @param delegate the executor to wrap
     */
    public ExecutorWrapper( Executor delegate) {
        // Stored as given, with no null check; a null delegate fails only on the first execute,
        // while lifecycle calls still throw UnsupportedOperationException because null is no
        // instance of ExecutorService.
        this.delegate = delegate;
    }    

    /* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#awaitTermination(long, java.util.concurrent.TimeUnit)
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// A plain Executor has no lifecycle to wait on, so this throws rather than returning an
		// invented answer.
		if ( delegate instanceof ExecutorService ) {
			return ((ExecutorService)delegate).awaitTermination(timeout, unit);			
		} else {
			throw new UnsupportedOperationException();
		}			
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#isShutdown()
	 */
	public boolean isShutdown() {
		if ( delegate instanceof ExecutorService ) {
			return ((ExecutorService)delegate).isShutdown();			
		} else {
			throw new UnsupportedOperationException();
		}			
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#isTerminated()
	 */
	public boolean isTerminated() {
		if ( delegate instanceof ExecutorService ) {
			return ((ExecutorService)delegate).isTerminated();			
		} else {
			throw new UnsupportedOperationException();
		}			
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdown()
	 */
	public void shutdown() {
		if ( delegate instanceof ExecutorService ) {
			((ExecutorService)delegate).shutdown();			
		} else {
			throw new UnsupportedOperationException();
		}			
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdownNow()
	 */
	public List shutdownNow() {
		if ( delegate instanceof ExecutorService ) {
			return ((ExecutorService)delegate).shutdownNow();			
		} else {
			throw new UnsupportedOperationException();
		}			
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
	 */
	public void execute(Runnable command) {
		// There is no shutdown check here; whether a task is refused after shutdown depends on the
		// delegate.
		delegate.execute(command);
	}

}
