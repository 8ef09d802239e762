/*
 * Checks that a BlockingQueueIterator passes five items from a producer thread to the reading
 * thread in order and ends after close(). After the end, hasNext stays false and getNext throws
 * NoSuchElementException.
 */
package beldetia.util.concurrent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class BlockingQueueIteratorTest {

    @Test(timeout = 20000)
    public void itemsPutOnOneThreadComeOutInOrderOnAnotherUntilClose() throws Exception {
        BlockingQueueIterator queue = new BlockingQueueIterator(2);
        Thread producer = new Thread(() -> {
            try {
                for (int i = 1; i <= 5; i++) {
                    queue.put(i);
                }
                queue.close();
            } catch (InterruptedException e) {
                // ends the producer
            }
        });
        producer.start();

        List read = new ArrayList();
        while (queue.hasNext()) {
            read.add(queue.getNext());
        }
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), read);
        // Asking again after the end must neither block nor bring anything new.
        assertFalse(queue.hasNext());
        assertThrows(NoSuchElementException.class, queue::getNext);
        // Joined last, so the producer's close() has returned before the test ends.
        producer.join();
    }
}
