package beldetia.util.concurrent.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Balances the number of active worker threads against the size of an output queue.
 * 
 * Call {@link #suspend()} when the number of new items to be processed is too big.
 * Call {@link #resume()} when the number of the new items to be processed gets low.
 * 
 *
 */
public class WorkerThreadBalancer {

    private static Logger logger = Logger.getLogger(WorkerThreadBalancer.class.getName());

    protected AtomicInteger activeThreads = new AtomicInteger();
    private int batchSize;
    private int initialThreads;
    private Queue outputQueue;
    
    /// Used for suspending non-main thread
    private final Lock lock = new ReentrantLock();
    private final Condition resumeCondition = lock.newCondition();
    
    public WorkerThreadBalancer(int batchSize, int initialThreads, Queue outputQueue) {
        activeThreads.set(initialThreads);
        this.batchSize = batchSize;
        this.initialThreads = initialThreads;
        this.outputQueue = outputQueue;
    }
    
    /**
     * The lock is held while waiting; await releases it. The caller counts as inactive while
     * waiting and is counted again in finally, even when interrupted.
     */
    protected void suspend() throws InterruptedException {
        lock.lock();
        try {
            int acount = activeThreads.decrementAndGet();
            try {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("activeCount=" + acount + ", outputQueue.size()=" + outputQueue.size() + ": suspending");
                }
                // A thread waits while the queue size less a baseline of half a batch per initial
                // thread exceeds half a batch per active thread. With batch 100, 2 initial and 1
                // active: 50 < size-100, so it waits while size is over 150.
                while (acount * batchSize / 2 < outputQueue.size() - initialThreads * batchSize / 2) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("activeCount=" + acount + ", outputQueue.size()=" + outputQueue.size() + ": suspending");
                    }
                    resumeCondition.await();
                    // The count is re-read after waking because other threads may have suspended
                    // or resumed meanwhile.
                    acount = activeThreads.get();
                }
            } finally {
                activeThreads.getAndIncrement();
            }
        } finally {
            lock.unlock();
        }
    }
    
    protected void resume() throws InterruptedException {
        lock.lock();
        try {
            int activCount = activeThreads.get();
            // The -batchSize/5 margin makes resuming easier than suspending. With batch 100, 2
            // active threads: 100-20 > size-100 signals while size < 180.
            if (activCount * batchSize / 2 - batchSize / 5 > outputQueue.size() - initialThreads * batchSize / 2) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("activeCount=" + activCount + ", outputQueue.size()=" + outputQueue.size() + ": signaling");
                }
                // Only one waiter wakes per call; it re-checks the condition itself.
                resumeCondition.signal();
            }
        } finally {
            lock.unlock();
        }
    }
    
    public static void main(String[] args) throws Exception {
        Logger l = Logger.getLogger("beldetia");
        l.setLevel(Level.FINE);
        Handler h = new ConsoleHandler();
        h.setLevel(Level.FINE);
        l.addHandler(h);
        TestQ q = new TestQ();
        // Demo: a second thread suspends at size 160; main lets the size fall and calls resume,
        // which releases that thread once the size is below 130.
        final WorkerThreadBalancer bal = new WorkerThreadBalancer(100, 2, q);
        q.setSize(160);
        Thread suspended = new Thread() {
            public void run() {
                try {
                    bal.suspend();
                } catch (InterruptedException e) {
                    // ends the demo thread
                }
            }
        };
        suspended.start();
        for (int i = 160; suspended.isAlive(); i--) {
            q.setSize(i);
            bal.resume();
            suspended.join(10);
        }
    }

    /**
     * A stub that only reports a settable size for the demo; the other methods do nothing.
     */
    private static class TestQ implements Queue {

        private int size;
        
        @Override
        public boolean add(Object arg0) {
            return false;
        }

        @Override
        public Object element() {
            return null;
        }

        @Override
        public boolean offer(Object arg0) {
            return false;
        }

        @Override
        public Object peek() {
            return null;
        }

        @Override
        public Object poll() {
            return null;
        }

        @Override
        public Object remove() {
            return null;
        }

        @Override
        public boolean addAll(Collection arg0) {
            return false;
        }

        @Override
        public void clear() {

        }

        @Override
        public boolean contains(Object arg0) {
            return false;
        }

        @Override
        public boolean containsAll(Collection arg0) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Iterator iterator() {
            return null;
        }

        @Override
        public boolean remove(Object arg0) {
            return false;
        }

        @Override
        public boolean removeAll(Collection arg0) {
            return false;
        }

        @Override
        public boolean retainAll(Collection arg0) {
            return false;
        }

        public void setSize(int size) {
            this.size = size;
        }
        
        @Override
        public int size() {
            return size;
        }

        @Override
        public Object[] toArray() {
            return null;
        }

        @Override
        public Object[] toArray(Object[] arg0) {
            return null;
        }
        
    }
    
}
