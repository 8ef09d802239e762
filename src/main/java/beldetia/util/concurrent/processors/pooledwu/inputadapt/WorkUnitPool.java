package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.Iterator;

/**
 * Pool of reusable work units; get() creates a unit with the factory when none is free.
 */
public interface WorkUnitPool {

    public WorkUnit get() throws Exception;

    public void put(WorkUnit u) throws Exception;

    public Iterator iterator();

    public void setWorkUnitFactory(WorkUnitFactory factory);

    /**
     * A unit taken and not put back is not counted; the adapter test sees 1 drop to 0 after a
     * failed call.
     */
    public int size();
}
