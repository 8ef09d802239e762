/*
 * Checks that WorkerThreadBalancer.suspend() holds a thread while the watched queue is long. It
 * also checks that resume() does not release the thread while the queue is still long, and that it
 * does release it once the queue has shrunk.
 */
package beldetia.util.concurrent.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;

public class WorkerThreadBalancerTest {

    private static void fill(ConcurrentLinkedQueue queue, int size) {
        queue.clear();
        for (int i = 0; i < size; i++) {
            queue.add(i);
        }
    }

    @Test(timeout = 20000)
    public void aThreadSuspendedOnALongQueueIsReleasedOnceItIsShort() throws Exception {
        ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
        WorkerThreadBalancer balancer = new WorkerThreadBalancer(100, 2, queue);
        fill(queue, 300);
        Thread suspended = new Thread(() -> {
            try {
                balancer.suspend();
            } catch (InterruptedException e) {
                // ends the thread
            }
        });
        suspended.start();
        // Polls until the thread blocks in WAITING, and fails if suspend returned instead.
        while (suspended.getState() != Thread.State.WAITING) {
            assertTrue("suspend() returned on a long queue", suspended.isAlive());
            Thread.sleep(1);
        }

        balancer.resume();
        suspended.join(200);
        // After 200 ms the thread must still be held, since the queue still holds 300 items.
        assertTrue("resume() released it on a long queue", suspended.isAlive());

        // The queue is cut to 100 before the second resume, the size at which the thread has to be
        // let go.
        fill(queue, 100);
        balancer.resume();
        suspended.join(5000);
        assertFalse(suspended.isAlive());
    }
}
