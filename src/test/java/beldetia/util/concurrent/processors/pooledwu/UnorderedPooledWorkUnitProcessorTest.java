/*
 * Runs 50 inputs through the unordered pooled processor with four workers. It checks that every
 * input but 20 comes out once, in any order, and that input 20's failure comes out as an
 * ExecutionException without stopping the rest.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.Inputs;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UnorderedPooledWorkUnitProcessorTest {

    @Test(timeout = 20000)
    public void everyResultComesOnceAndAFailureDoesNotStopTheOthers() throws Exception {
        UnorderedPooledWorkUnitProcessor processor = new UnorderedPooledWorkUnitProcessor();
        processor.setWorkerThreadCount(4);
        processor.setWorkUnitInputProducer(new PooledWorkUnitInputAdapter(Inputs.upTo(50), Inputs.units(n -> {
            // Sleeps 0 to 18 ms by n mod 7, so finishing times vary and results arrive out of
            // input order.
            Thread.sleep(n % 7 * 3);
            if (n == 20) {
                throw new IllegalStateException("input 20");
            }
            return n;
        }, new AtomicInteger())));
        processor.start();
        List results = Inputs.drain(processor);
        processor.cleanup();

        Inputs.assertEachOnce(results, 50, 20);
    }
}
