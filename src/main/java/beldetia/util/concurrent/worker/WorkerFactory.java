package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.WorkUnitFactory;

/**
 * This class is intended to be the root class of worker factories. This class will be used by WorkerController
 * subclasses. Either this class or subclasses of it can be thread-safe, therefore it only creates and initializes
 * workers. It optionally can contain a factory having specific knowledge of the work (WorkUnitFactory). These special
 * factories have a life-cycle of WorkerController, providing a semi-blackboard facility.
 */
public abstract class WorkerFactory {

    /**
     * Stays null until set; createWorker implementations decide whether to use it.
     */
    private WorkUnitFactory workUnitFactory;

    /**
     * This factory will create work units as the actual job. Some strategies, which eventually need a blackboard can
     * pass the blackboard as a constructor argument to the concrete work unit.
     */
    public WorkUnitFactory getWorkUnitFactory() {
        // Called by WorkerController.createWorker while holding the controller's lock, once per
        // worker.
        return workUnitFactory;
    }

    public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
        this.workUnitFactory = workUnitFactory;
    }

    /**
     * Creation of a worker including initialization.
     * 
     * For non-specific and/or non-variable work, the workers may also be cached,
     * 
     * @return The shared worker
     * @throws Exception
     *             if any problem occurs during initialization
     */
    public abstract Worker createWorker() throws Exception;

}
