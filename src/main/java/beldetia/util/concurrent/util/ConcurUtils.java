package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Java 5 concurrency related utility functions.
 *
 */
public class ConcurUtils {

    /*
     * Constructor is private.
     */
    private ConcurUtils(){
    }
    
    /**
     * Marsaglia-style xorshift step. Zero maps to zero; the right shift is unsigned.
     */
    public static int xorShift(int y) {
        y ^= (y << 6);
        y ^= (y >>> 21);
        y ^= (y << 7);
        return y;
    }
    
    /**
     * Cancels a task if possible.
     * 
     * @param mayInterruptIfRunning If the thread is runing this parameter says if it may be interrupted.
     * @param waitForNonCancelable If the the thread cannot be cancelled this parameter says if we wait for its completion.
     * @return true, if the task was cancelled.
     * @throws ExecutionException This is thrown if the waited task completed with an exception.
     */
    public static boolean cancelTask(Future task, boolean mayInterruptIfRunning, boolean waitForNonCancelable, Timeout waitTimeout) throws InterruptedException, ExecutionException, TimeoutException {
        if (!task.cancel(mayInterruptIfRunning)) {
            if (waitForNonCancelable) {
                // This waits only for the remaining time of the shared Timeout and throws
                // TimeoutException once it is used up. A failure in the task comes out as
                // ExecutionException.
                task.get(waitTimeout.getRestTimeout(), TimeUnit.MILLISECONDS);
            }
            // A task that could not be cancelled still returns false even after it has been waited
            // for.
            return false;
        }
        return true;
    }
}
