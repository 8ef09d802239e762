/*
 * Tests how the shared WorkUnitManager instance maps task classes to work unit types that have
 * their own executors. The mappings come from declarations made in code or from an XML file named
 * by a system property, and each type reports a concurrency degree. Since the instance is shared,
 * each test is followed by clearing the property and calling initDefault. It also tests
 * shutdownNow and shutdown across a re-init, and the thread count of a TextbookWorkUnitType.
 */
package beldetia.util.concurrent.workunitmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class WorkUnitManagerTest {

    /**
     * The system property whose value initDefault reads as the path of the configuration file.
     */
    private static final String CONFIG_PROPERTY = "beldetia.threadman.configfile";

    private final WorkUnitManager manager = WorkUnitManager.getInstance();

    /**
     * Reports the pool thread it runs on.
     */
    public static class Declared implements Callable {
        /**
         * Returns the name of the thread it ran on, so a test can tell which pool ran it.
         */
        public Object call() {
            return Thread.currentThread().getName();
        }
    }

    /**
     * Has no declaration of its own; the tests show that a declaration on Declared does not carry
     * over to it.
     */
    public static class Other extends Declared {
    }

    private static ExecutorService pool(String threadName, int threads) {
        // Every thread of the pool gets the same name, so the name identifies the pool.
        return Executors.newFixedThreadPool(threads, r -> new Thread(r, threadName));
    }

    @After
    public void restoreDefault() throws Exception {
        System.clearProperty(CONFIG_PROPERTY);
        // Restores the default setup so the next test, which shares the same instance, starts from
        // it.
        WorkUnitManager.initDefault();
    }

    @Test
    public void tasksRunOnTheirDeclaredTypesPoolElseOnTheDefault() throws Exception {
        WorkUnitManager.initExecutors(Arrays.asList(
                new WorkUnitType("default", 2, pool("default-pool", 2)),
                new WorkUnitType("fast", 3, pool("fast-pool", 3)),
                new WorkUnitType("unlimited", -1, pool("unlimited-pool", 1))));
        manager.declareAsWorkUnitType(Declared.class, "fast");

        assertEquals("fast-pool", manager.submit(new Declared()).get());
        assertEquals("default-pool", manager.submit(new Other()).get());
        // The degree is the thread count given to the type: 3 for fast, and 2 for the default that
        // Other falls to.
        assertEquals(3, WorkUnitManager.getConcurrDegree(new Declared()));
        assertEquals(2, WorkUnitManager.getConcurrDegree(new Other()));

        manager.declareAsWorkUnitType(Declared.class, "unlimited");
        // A type whose thread count is -1 reports the number of available processors as its
        // degree.
        assertEquals(Runtime.getRuntime().availableProcessors(), WorkUnitManager.getConcurrDegree(new Declared()));

        manager.removeWorkUnitTypeDeclaration(Declared.class);
        assertEquals("default-pool", manager.submit(new Declared()).get());
        // Declaring a class for a type name that was never set up is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.declareAsWorkUnitType(Declared.class, "none"));
    }

    @Test
    public void theConfigurationFileDeclaresTypesAndAssignsClasses() throws Exception {
        File config = File.createTempFile("workunits", ".xml");
        config.deleteOnExit();
        // The file declares a type with 7 threads and assigns Declared to it; Other stays on the
        // default type.
        Files.writeString(config.toPath(), "<workunits>"
                + "<workunittype name=\"configured\" threadCount=\"7\"/>"
                + "<assignment class=\"" + Declared.class.getName() + "\" workunittype=\"configured\"/>"
                + "</workunits>");
        System.setProperty(CONFIG_PROPERTY, config.getPath());
        WorkUnitManager.initDefault();

        assertEquals("configured", manager.getWorkUnitType(new Declared()).getName());
        assertEquals(7, WorkUnitManager.getConcurrDegree(new Declared()));
        assertEquals("default", manager.getWorkUnitType(new Other()).getName());

        Files.writeString(config.toPath(), "<workunits>"
                + "<assignment class=\"" + Declared.class.getName() + "\" workunittype=\"undeclared\"/>"
                + "</workunits>");
        // initDefault rereads the file and fails when an assignment names a type the file does not
        // declare.
        assertThrows(IllegalArgumentException.class, WorkUnitManager::initDefault);
    }

    @Test
    public void shutdownNowReturnsTheTasksThatNeverStarted() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        // One thread, so the second task has to wait behind the first, which sleeps until
        // interrupted.
        WorkUnitManager.initExecutors(Arrays.asList(new WorkUnitType("default", 1, pool("single", 1))));
        manager.execute(() -> {
            running.countDown();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // shutdownNow interrupts it
            }
        });
        Runnable waiting = () -> { };
        manager.execute(waiting);
        // Waits until the first task holds the only thread, so the second one has not started.
        running.await();
        assertFalse(manager.isShutdown());

        List notStarted = manager.shutdownNow();
        // Only the waiting task comes back; the running one is not in the list.
        assertEquals(Arrays.asList(waiting), notStarted);
        assertTrue(manager.isShutdown());

        // initDefault sets up new executors, so the manager is no longer shut down until
        // shutdown() is called again.
        WorkUnitManager.initDefault();
        assertFalse(manager.isShutdown());
        manager.shutdown();
        assertTrue(manager.isShutdown());
    }

    @Test
    public void aTextbookTypeRoundsDownItsWholeThreadCountToAtLeastOne() {
        TextbookWorkUnitType type = new TextbookWorkUnitType("textbook", 0.5, 0.5);
        // Shuts down the executor the type hands out, since the test only needs its thread count.
        type.getExecutor().shutdown();
        int processors = Runtime.getRuntime().availableProcessors();
        // Integer division, with a floor of 1: on 2 processors this gives 6 / 4 = 1, and on 8 it
        // gives 24 / 4 = 6.
        assertEquals(Math.max(1, processors * 3 / 4), type.getThreadCount());
    }
}
