/*
 * Squares the integers 1 to 10 on an input-ordered pooled processor and prints each result. The
 * anonymous producer hands out the numbers and the factory makes units that square their input.
 * The adapter joins the two as the processor's input; start() comes before the hasNext/getNext
 * loop, and cleanup() after the loop ends.
 */
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.pooledwu.InputOrderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.util.AbstractWorkUnit;

public class Example {

    public static void main(String[] args) throws Exception {
        InputProducer numbers = new InputProducer() {
            private int next = 1;

            public boolean hasNext() {
                // The bound is inclusive, so exactly ten inputs come out: 1 through 10.
                return next <= 10;
            }

            public Object getNext() {
                return next++;
            }
        };
        WorkUnitFactory squares = new WorkUnitFactory() {
            public WorkUnit createWorkUnit() {
                return new AbstractWorkUnit() {
                    public Object process(Object input) {
                        // The cast holds because the producer only hands out the boxed ints of
                        // next++.
                        int n = (Integer) input;
                        return n * n;
                    }
                };
            }
        };
        InputOrderedPooledWorkUnitProcessor processor = new InputOrderedPooledWorkUnitProcessor();
        processor.setWorkUnitInputProducer(new PooledWorkUnitInputAdapter(numbers, squares));
        processor.start();
        while (processor.hasNext()) {
            System.out.println(processor.getNext());
        }
        processor.cleanup();
    }
}
