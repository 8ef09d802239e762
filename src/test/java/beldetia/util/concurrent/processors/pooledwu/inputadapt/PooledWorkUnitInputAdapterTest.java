/*
 * Drives a PooledWorkUnitInputAdapter by hand on the test thread, counting how many units each
 * pool type makes the factory create over 40 inputs. Each getNext result is called as a Callable
 * at once, before the next input is taken, so a reusing pool can serve every input with one unit.
 * The last test checks that a unit whose work threw leaves the pool empty.
 */
package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.util.concurrent.Inputs;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PooledWorkUnitInputAdapterTest {

    private static final int INPUTS = 40;

    /**
     * Runs every input's callable one after another.
     *
     * @return how many units the factory created
     */
    private static int unitsCreated(WorkUnitPool pool) throws Exception {
        AtomicInteger created = new AtomicInteger();
        PooledWorkUnitInputAdapter adapter = new PooledWorkUnitInputAdapter(Inputs.upTo(INPUTS),
                Inputs.units(n -> n * 2, created), pool);
        for (int n = 0; adapter.hasNext(); n++) {
            // The doubled value confirms that each callable ran on its own input, in producer
            // order.
            assertEquals(n * 2, ((Callable) adapter.getNext()).call());
        }
        return created.get();
    }

    @Test
    public void pooledUnitsAreReused() throws Exception {
        assertEquals(1, unitsCreated(new PoolingInpAcceptorWorkUnit.SimplePool()));
        // The ring bucket pool is only required to create fewer units than inputs, not exactly
        // one.
        assertTrue(unitsCreated(new PoolingInpAcceptorWorkUnit.RingBucketPool()) < INPUTS);
    }

    @Test
    public void withoutAPoolEachInputGetsANewUnit() throws Exception {
        // the adapter's constructor creates one more
        assertEquals(INPUTS + 1, unitsCreated(new PoolingInpAcceptorWorkUnit.Nopool()));
    }

    @Test
    public void aUnitWhoseWorkThrewIsNotPutBack() throws Exception {
        PoolingInpAcceptorWorkUnit.SimplePool pool = new PoolingInpAcceptorWorkUnit.SimplePool();
        PooledWorkUnitInputAdapter adapter = new PooledWorkUnitInputAdapter(Inputs.upTo(1), Inputs.units(n -> {
            throw new IllegalStateException("failed");
        }, new AtomicInteger()), pool);
        // The one unit made by the adapter's constructor sits in the pool before any input is
        // taken.
        assertEquals(1, pool.size());
        assertThrows(ExecutionException.class, ((Callable) adapter.getNext())::call);
        // After the failure the pool is empty, so the unit that threw is dropped rather than
        // handed out again.
        assertEquals(0, pool.size());
    }
}
