/*
 * Tests small helpers: how xorShift treats the sign bit, Timeout failing once its time is spent,
 * ConcurUtils.cancelTask on a pending task and on a failed one, and LogUtil.getInnermostMessage on
 * chains of causes.
 */
package beldetia.util.concurrent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class HelpersTest {

    /**
     * With only the sign bit set, a sign-extending right shift would fill the upper bits with
     * ones; the expected value has just three bits set, so only an unsigned shift matches it.
     */
    @Test
    public void xorShiftShiftsRightWithoutSign() {
        // 0x80000000: << 6 gives 0, >>> 21 gives 0x00000400, << 7 of 0x80000400 gives 0x00020000
        assertEquals(0x80020400, ConcurUtils.xorShift(0x80000000));
    }

    @Test
    public void timeoutThrowsOnceTheTimeIsSpent() throws Exception {
        Timeout timeout = new Timeout(5);
        // Sleeps four times the 5 ms budget, so the time is spent before getRestTimeout is asked.
        Thread.sleep(20);
        assertThrows(TimeoutException.class, timeout::getRestTimeout);
    }

    @Test
    public void cancelTaskCancelsOrReportsTheFinishedTasksFailure() throws Exception {
        FutureTask pending = new FutureTask(() -> "never run");
        // The task never ran, so cancelling it succeeds and true comes back.
        assertTrue(ConcurUtils.cancelTask(pending, true, true, new Timeout(1000)));

        FutureTask failed = new FutureTask(() -> {
            throw new IllegalStateException("failed");
        });
        failed.run();
        // A task that already finished cannot be cancelled; with the fourth argument false, its
        // failure comes back as false, while with true the call rethrows it as an
        // ExecutionException around the original exception.
        assertFalse(ConcurUtils.cancelTask(failed, true, false, new Timeout(1000)));
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> ConcurUtils.cancelTask(failed, true, true, new Timeout(1000)));
        assertEquals("failed", e.getCause().getMessage());
    }

    @Test
    public void innermostMessageIsTheDeepestCauses() {
        Exception inner = new IllegalStateException("inner");
        assertEquals("inner", LogUtil.getInnermostMessage(new Exception("outer", new Exception("middle", inner))));
        // A deepest cause without a message yields its class name instead.
        assertEquals(IllegalStateException.class.getName(),
                LogUtil.getInnermostMessage(new Exception("outer", new IllegalStateException())));
        // An exception with no cause gives null, not its own message.
        assertNull(LogUtil.getInnermostMessage(new Exception("no cause")));
    }
}
