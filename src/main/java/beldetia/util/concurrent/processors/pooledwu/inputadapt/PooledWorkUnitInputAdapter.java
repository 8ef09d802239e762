package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.concurrent.ExecutionException;

/**
 * Creates an InputProducer based on a Java 5 concurrent WorkUnit-Callable pattern from an InputProducer.
 * Pooled WorkUnits are reused.
 *
 */
public class PooledWorkUnitInputAdapter implements InputProducer {

    private InputProducer producer;
    private Class unitClass;
    private WorkUnitPool pool;

    /**
     * Creates an adapter using a SimplePool.
     * @param producer
     * @param factory
     */
    public PooledWorkUnitInputAdapter(InputProducer producer, WorkUnitFactory factory) throws Exception {
        // A single SimplePool shared by every wrapper this adapter hands out.
        this(producer, factory, new PoolingInpAcceptorWorkUnit.SimplePool());
    }
    
    /**
     * Creates an adapter using the given WorkUnit pool.
     * 
     * @param producer
     * @param factory
     * @param pool
     * @throws Exception
     */
    public PooledWorkUnitInputAdapter(InputProducer producer, WorkUnitFactory factory, WorkUnitPool pool) throws Exception {
        this.producer = producer;
        this.pool = pool;
        this.pool.setWorkUnitFactory(factory);
        // The factory is called once here so the concrete unit class is known up front; that first
        // unit is pushed into the pool so the work is not wasted.
        WorkUnit u = factory.createWorkUnit();
        unitClass = u.getClass();
        pool.put(u);
    }
    
    @Override
    public Object getNext() throws InterruptedException, ExecutionException {
        // Each item gets a fresh lightweight wrapper; the costly unit is only borrowed from the
        // pool when the wrapper runs.
        WorkUnit u = new PoolingInpAcceptorWorkUnit(pool, unitClass);
        u.setInput(producer.getNext());
        return u;
    }

    @Override
    public boolean hasNext() throws InterruptedException, ExecutionException {
        return producer.hasNext();
    }

}
