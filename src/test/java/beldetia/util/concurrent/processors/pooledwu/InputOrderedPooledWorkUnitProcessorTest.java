/*
 * Checks that the input-ordered processor returns results in input order even when later inputs
 * finish sooner. It also checks that a failed input shows up as an ExecutionException in its own
 * place without ending the stream.
 */
package beldetia.util.concurrent.processors.pooledwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.util.concurrent.Inputs;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class InputOrderedPooledWorkUnitProcessorTest {

    @Test(timeout = 20000)
    public void resultsComeInInputOrderWithTheFailureInItsPlace() throws Exception {
        InputOrderedPooledWorkUnitProcessor processor = new InputOrderedPooledWorkUnitProcessor();
        processor.setWorkerThreadCount(4);
        // later inputs finish first
        processor.setWorkUnitInputProducer(new PooledWorkUnitInputAdapter(Inputs.upTo(8), Inputs.units(n -> {
            // Input 0 sleeps 80 ms and input 7 sleeps 10 ms, so with four workers results finish
            // roughly in reverse; only reordering by input lets the index checks below pass.
            Thread.sleep(10 * (8 - n));
            if (n == 3) {
                throw new IllegalStateException("input 3");
            }
            return n * n;
        }, new AtomicInteger())));
        processor.start();
        List results = Inputs.drain(processor);
        processor.cleanup();

        // Eight entries: seven squares and the one exception for input 3.
        assertEquals(8, results.size());
        for (int n = 0; n < 8; n++) {
            if (n == 3) {
                assertTrue(results.get(n) instanceof ExecutionException);
            } else {
                assertEquals(n * n, results.get(n));
            }
        }
    }
}
