/*
 * Tests the processor built directly on an InOutQueuedWorkerFactory, where three workers share one
 * producer and each worker holds one unit from the counting factory. One test checks that every
 * input comes out once, in any order, with the failed input as an ExecutionException, and that
 * only one unit is made per worker. The other starts and at once cleans up on a producer whose
 * hasNext never turns false, so cleanup itself has to end the workers within the test's timeout.
 */
package beldetia.util.concurrent.processors;

import static org.junit.Assert.assertEquals;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.Inputs;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WorkUnitProcessorBaseTest {

    private static WorkUnitProcessorBase processor(InputProducer inputs, Inputs.Work work, AtomicInteger created) {
        InOutQueuedWorkerFactory factory = new InOutQueuedWorkerFactory();
        factory.setInputProducer(inputs);
        factory.setWorkUnitFactory(Inputs.units(work, created));
        WorkUnitProcessorBase processor = new WorkUnitProcessorBase(factory);
        processor.setWorkerThreadCount(3);
        return processor;
    }

    @Test(timeout = 20000)
    public void workersProcessEveryInputOnceAndAFailureDoesNotStopTheOthers() throws Exception {
        AtomicInteger created = new AtomicInteger();
        WorkUnitProcessorBase processor = processor(Inputs.upTo(30), n -> {
            if (n == 11) {
                throw new IllegalStateException("input 11");
            }
            return n;
        }, created);
        processor.start();
        List results = Inputs.drain(processor);
        processor.cleanup();

        Inputs.assertEachOnce(results, 30, 11);
        // createWorker calls createWorkUnit once per worker, so three workers give three units
        // however many of the 30 inputs each one takes.
        assertEquals("one unit a worker", 3, created.get());
    }

    @Test(timeout = 20000)
    public void cleanupRightAfterStartEndsAnEndlessProducer() throws Exception {
        // Many rounds make it likely that cleanup sometimes lands before the workers have begun, a
        // race that a single run would rarely hit.
        for (int i = 0; i < 2000; i++) {
            WorkUnitProcessorBase processor = processor(Inputs.upTo(-1), n -> n, new AtomicInteger());
            processor.start();
            processor.cleanup();
        }
    }
}
