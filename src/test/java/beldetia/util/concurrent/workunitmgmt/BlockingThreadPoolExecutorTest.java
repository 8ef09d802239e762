/*
 * Checks that a BlockingThreadPoolExecutor runs every submitted task even with more tasks than its
 * size. It also checks that execute() does not return while its one slot is taken, and that the
 * call proceeds once the slot frees.
 */
package beldetia.util.concurrent.workunitmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BlockingThreadPoolExecutorTest {

    @Test(timeout = 20000)
    public void moreTasksThanItsSizeAllRun() throws Exception {
        // Twenty tasks on a size of 2 mean execute has to wait for a free slot many times.
        BlockingThreadPoolExecutor executor = new BlockingThreadPoolExecutor(2);
        AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            executor.execute(ran::incrementAndGet);
        }
        executor.shutdown();
        // shutdown followed by awaitTermination waits for all tasks, so the count read next is
        // final.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(20, ran.get());
    }

    @Test(timeout = 20000)
    public void aCallerBlocksWhileAllSlotsAreTaken() throws Exception {
        BlockingThreadPoolExecutor executor = new BlockingThreadPoolExecutor(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch secondRan = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // ends the task
            }
        });
        Thread caller = new Thread(() -> executor.execute(secondRan::countDown));
        caller.start();
        // The caller reaching WAITING shows that execute is blocked; the caller dying first would
        // mean that execute returned.
        while (caller.getState() != Thread.State.WAITING) {
            assertTrue("execute() returned while the slot was taken", caller.isAlive());
            Thread.sleep(1);
        }

        // Ending the first task frees the slot, which lets the blocked execute hand the second
        // task over.
        release.countDown();
        assertTrue(secondRan.await(10, TimeUnit.SECONDS));
        caller.join();
        executor.shutdown();
    }
}
