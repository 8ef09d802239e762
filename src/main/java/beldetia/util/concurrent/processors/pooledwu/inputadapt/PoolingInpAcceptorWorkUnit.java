/*
 * Hands processing to a work unit borrowed from a WorkUnitPool, and supplies three pool
 * strategies. SimplePool keeps idle units in a concurrent queue and creates one through its
 * factory when the queue is empty. RingBucketPool spreads units over sixteen SimplePools, taking
 * from them in turn and returning each unit to the least-filled one. Nopool creates a unit on
 * every get and drops returned ones. A pool's factory must be set through setWorkUnitFactory
 * before any get that has to create a unit.
 */
package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.AbstractWorkUnit;
import beldetia.util.concurrent.util.LogUtil;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delegates processing to a work unit taken from a pool.
 * 
 *
 */
public class PoolingInpAcceptorWorkUnit extends AbstractWorkUnit {

    private static final Logger logger = LogUtil.getLogger(PoolingInpAcceptorWorkUnit.class);
    
    /**
     * Both supplies and takes back the delegate units; the constructor rejects null.
     */
    private WorkUnitPool pool;
    private Class unitClass;

    /**
     * A null pool fails here with NullPointerException rather than at the first process call.
     */
    public PoolingInpAcceptorWorkUnit(WorkUnitPool pool, Class unitClass) {
        if (pool == null) {
            throw new NullPointerException();
        }
        this.pool = pool;
        this.unitClass = unitClass;
    }

    @Override
    public Object process(Object input) throws Exception {
        try {
            WorkUnit u = pool.get();
            u.setInput(input);
            Object ret = u.call();
            pool.put(u);
            return ret;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error", e);
            throw new ExecutionException(e);
        }
    }
    
    /**
     * Iterate on a pool array's items.
     * 
     *
     */
    private static class SimplePoolArrayIterator implements Iterator {

        private SimplePool[] pools;
        private int index;
        private Iterator current;
        
        public SimplePoolArrayIterator(SimplePool[] array) {
            pools = array;
        }
        
        @Override
        public boolean hasNext() {
            if (current == null) {
                current = pools[index].iterator();
            }
            if (!current.hasNext()) {
                if (index + 1 >= pools.length) {
                    return false;
                }
                current = pools[++index].iterator();
                return hasNext();
            }
            return true;
        }

        @Override
        public Object next() {
            // Calling hasNext first leaves current on a bucket that still has an element.
            if (hasNext()) {
                return current.next();
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
    }
    
    /**
     * Pool of pools: units are spread over several buckets.
     * 
     *
     */
    public static class RingBucketPool implements WorkUnitPool {
        
        private final int bucketCount = 16;
        private SimplePool[] pools = new SimplePool[bucketCount];
        private int count;
        
        {
            for (int i = 0; i < bucketCount; i++) {
                pools[i] = new SimplePool();
            }
        }
        
        /**
         * Picks buckets in turn: calls 0 to 15 use buckets 0 to 15, and call 16 wraps back to
         * bucket 0.
         */
        private SimplePool nextPool() {
            return pools[Math.abs(count++) % bucketCount];
        }
        
        public void cleanup() {
            for (int i = 0; i < bucketCount; i++) {
                pools[i].cleanup();
            }
        }
        
        @Override
        public WorkUnit get() throws Exception {
            // Takes only from the chosen bucket. If that bucket is empty, it creates a new unit
            // even when other buckets hold idle ones.
            return nextPool().get();
        }

        @Override
        public void setWorkUnitFactory(WorkUnitFactory factory) {
            for (int i = 0; i < bucketCount; i++) {
                pools[i].setWorkUnitFactory(factory);
            }
        }

        @Override
        public Iterator iterator() {
            return new SimplePoolArrayIterator(pools);
        }

        @Override
        public void put(WorkUnit u) throws Exception {
            // Puts the unit into the bucket with the fewest units. On a tie the lowest index wins,
            // because only a strictly smaller size replaces the choice. Example: sizes 1, 0, 0,
            // ... choose bucket 1.
            int sizeMin = Integer.MAX_VALUE;
            int index = 0;
            for (int i = 0; i < bucketCount; i++) {
                int s = pools[i].size();
                if (s < sizeMin) {
                    sizeMin = s;
                    index = i;
                }
            }
            pools[index].put(u);
        }

        @Override
        public int size() {
            // Total of the sizes of all sixteen buckets.
            int count = 0;
            for (int i = 0; i < bucketCount; i++) {
                count += pools[i].size();
            }
            return count;
        }
    }
    
    public static class SimplePool implements WorkUnitPool {

        private ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
        private WorkUnitFactory factory;
        /**
         * The number of units this pool has created; logged by cleanup.
         */
        private AtomicInteger createCount = new AtomicInteger();
        
        public SimplePool() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(getClass().getName() + " instance is being created...");
            }
        }
        
        /**
         * Logs the creation and idle counts at FINE, then drops every idle unit.
         */
        public void cleanup() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Simplepool.cleanup: createCount=" + createCount + ", pool.size()=" + queue.size());
            }
            queue.clear();
        }

        @Override
        public WorkUnit get() throws Exception {
            WorkUnit u = null;
            u = (WorkUnit) queue.poll();
            if (u == null) {
                u = factory.createWorkUnit();
                createCount.incrementAndGet();
            }
            return u;
        }

        @Override
        public int size() {
            synchronized(queue) {
                return queue.size();
            }
        }

        @Override
        public void put(WorkUnit u) {
            // Queues the unit for reuse by a later get.
            queue.add(u);
        }

        @Override
        public void setWorkUnitFactory(WorkUnitFactory factory) {
            this.factory = factory;
        }

        @Override
        public Iterator iterator() {
            return queue.iterator();
        }
    }
    
    /**
     * Discards pooling.
     *
     */
    public static class Nopool implements WorkUnitPool {

        private WorkUnitFactory factory;
        
        @Override
        public WorkUnit get() throws Exception {
            return factory.createWorkUnit();
        }

        @Override
        public void put(WorkUnit u) throws Exception {
            
        }

        @Override
        public Iterator iterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setWorkUnitFactory(WorkUnitFactory factory) {
            this.factory = factory;
        }

        @Override
        public int size() {
            return 0;
        }
        
    }
    
}
