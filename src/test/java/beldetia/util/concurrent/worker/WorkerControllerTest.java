/*
 * Tests WorkerController through a subclass that sums the workers' Integer results. The factory
 * helper records every worker it makes in a Vector, so the tests can check afterwards how many
 * were made and which were cancelled. The tests cover folding all results, a failing worker that
 * fails the whole call and cancels the rest, and workers still running at the timeout, which fail
 * the call with TimeoutException and are cancelled.
 */
package beldetia.util.concurrent.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WorkerControllerTest {

    /**
     * Sums the workers' results.
     */
    private static class SumController extends WorkerController {
        SumController(int workerCount, WorkerFactory workerFactory, long timeoutMillis) {
            super(workerCount, workerFactory, new Timeout(timeoutMillis));
        }

        protected Object processWorkerResult(Object workerResult, Object collectorResult) {
            // A null collector result counts as 0, so the running sum starts from a worker's own
            // value; four workers returning 10 fold to 10, 20, 30 and then 40.
            return (Integer) workerResult + (collectorResult == null ? 0 : (Integer) collectorResult);
        }
    }

    /**
     * Makes workers that run the given work, and keeps them.
     */
    private static WorkerFactory factory(List made, Callable work) {
        return new WorkerFactory() {
            public Worker createWorker() {
                Worker worker = new Worker() {
                    protected Object work() throws Exception {
                        return work.call();
                    }
                };
                made.add(worker);
                return worker;
            }
        };
    }

    @Test(timeout = 20000)
    public void theResultsOfAllWorkersAreFolded() throws Exception {
        List made = new Vector();
        SumController controller = new SumController(4, factory(made, () -> 10), 10000);
        // Submits the controller to the manager's executor so call() runs on a pool thread; get()
        // returns the folded sum.
        assertEquals(40, WorkUnitManager.getInstance().submit(controller).get());
        assertEquals(4, made.size());
    }

    @Test(timeout = 20000)
    public void aFailingWorkerFailsTheCallAndCancelsTheOthers() throws Exception {
        List made = new Vector();
        IllegalStateException failure = new IllegalStateException("worker failed");
        AtomicInteger calls = new AtomicInteger();
        SumController controller = new SumController(3, factory(made, () -> {
            // Only the first call fails; the other two sleep far past the test's timeout, so
            // controller.call can only return in time without waiting for them.
            if (calls.getAndIncrement() == 0) {
                throw failure;
            }
            Thread.sleep(60000);
            return 0;
        }), 10000);

        ExecutionException e = assertThrows(ExecutionException.class, controller::call);
        // The cause is the worker's own exception, not a wrapper around it.
        assertSame(failure, e.getCause());
        int cancelled = 0;
        for (Object worker : made) {
            if (((Worker) worker).isCancelled()) {
                cancelled++;
            }
        }
        // Two cancellations: every worker but the one that failed.
        assertEquals(2, cancelled);
        assertTrue(controller.isCanceled());
    }

    @Test(timeout = 20000)
    public void workersStillRunningWhenTheTimeoutEndsFailTheCallAndAreCancelled() throws Exception {
        List made = new Vector();
        SumController controller = new SumController(2, factory(made, () -> {
            Thread.sleep(60000);
            // A 200 ms budget against 60 s sleeps, so the timeout comes first.
            return 0;
        }), 200);

        // call() itself throws TimeoutException rather than wrapping it in an ExecutionException.
        assertThrows(TimeoutException.class, controller::call);
        assertTrue(((Worker) made.get(0)).isCancelled());
        assertTrue(((Worker) made.get(1)).isCancelled());
    }
}
