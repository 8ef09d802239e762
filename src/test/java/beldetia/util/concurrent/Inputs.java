package beldetia.util.concurrent;

import static org.junit.Assert.assertEquals;

import beldetia.util.concurrent.util.AbstractWorkUnit;
import beldetia.util.concurrent.util.ConcurrentIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Test inputs and work units, and a reader of a processor's results.
 */
public class Inputs {

    /**
     * The tests give this as lambdas; an exception thrown here reaches the reader as
     * ExecutionException.
     */
    public interface Work {
        Object apply(int input) throws Exception;
    }

    /**
     * The integers from 0 below count; a negative count never ends.
     */
    public static InputProducer upTo(final int count) {
        return new InputProducer() {
            private int next;

            public boolean hasNext() {
                return count < 0 || next < count;
            }

            public Object getNext() {
                return next++;
            }
        };
    }

    /**
     * A factory of units that do the work on their integer input, counting the units it creates.
     */
    public static WorkUnitFactory units(final Work work, final AtomicInteger created) {
        return new WorkUnitFactory() {
            public WorkUnit createWorkUnit() {
                // Counted at creation, so tests can check how many units a processor or pool made.
                created.incrementAndGet();
                return new AbstractWorkUnit() {
                    public Object process(Object input) throws Exception {
                        return work.apply((Integer) input);
                    }
                };
            }
        };
    }

    /**
     * Reads every result, in the order they come.
     *
     * @return the results, with the ExecutionException of each failed input in its place
     */
    public static List drain(ConcurrentIterator results) throws InterruptedException {
        List read = new ArrayList();
        while (true) {
            // An ExecutionException from either call is kept in place and the loop goes on, so
            // later results are still read.
            try {
                if (!results.hasNext()) {
                    return read;
                }
                read.add(results.getNext());
            } catch (ExecutionException e) {
                read.add(e);
            }
        }
    }

    /**
     * Asserts that the results hold each integer below count once, but the failing input, which
     * came out as an ExecutionException.
     */
    public static void assertEachOnce(List results, int count, int failing) {
        // Counts the failure too.
        assertEquals(count, results.size());
        // Changes the caller's list; drain returns an ArrayList, which allows it.
        results.removeIf(r -> r instanceof ExecutionException);
        assertEquals(IntStream.range(0, count).filter(n -> n != failing).boxed().collect(Collectors.toSet()),
                new HashSet(results));
        // With the sets equal, this rules out duplicates and a second failure: for 30 inputs
        // failing at 11, 29 distinct values in 29 entries.
        assertEquals(count - 1, results.size());
    }
}
