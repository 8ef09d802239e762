package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.worker.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Thread Manager is the intermediate layer between the ThreadProgar and JDK1.5
 * Thread Management. The pool running parameters supposed to be known only by
 * the given jobs, that's why they are grouped by the concurrent degrees. A job
 * needs to know only the class name, when it is asking for the suitable pool.<br>
 * <br>
 * The work units use particular JDK ExecutorService implementations for
 * execution. If this contextual framework started under container management
 * environment, then the derived class of the currently executing worker shall
 * be registered to a specific executor. (its caller defers the job to the
 * executors of the container).
 */
public class WorkUnitManager implements ExecutorService {

	private static final Logger logger = Logger.getLogger(WorkUnitManager.class
			.getName());

	/**
	 * This instance is thread-safe: initialized before use, and will not be
	 * modified later.
	 */
	private static final WorkUnitManager instance;

	/**
	 * Initialized before -- (not thread-safe) population is made only in the
	 * setup phase, and will not be modified later.
	 */
	private ConcurrentMap typesByName = new ConcurrentHashMap();

	/**
	 * Points to the default, if no assignments for the specific job class are
	 * defined.
	 */
	private WorkUnitType defaultType;

	/**
	 * This map stores the declared Callable class - WorkUnitType assignments.
	 */
	private ConcurrentMap typesByClass = new ConcurrentHashMap();

	private boolean shutDown;

	/**
	 * Creates the singleton instance and initializes it with the default
	 * configuration.
	 */
	static {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Starting static initialization block...");
		}
		try {
			// Assigned before initDefault, which works through the instance. A config failure
			// becomes ExceptionInInitializerError, and the class cannot be used afterwards.
			instance = new WorkUnitManager();
            initDefault();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Only singleton susage is accepted, therefore it is private.
	 */
	private WorkUnitManager() {
	}

	private void addWorkUnitType(WorkUnitType workUnitType) {
		// With duplicate names, the first registered type stays in the map.
		typesByName.putIfAbsent(workUnitType.getName(), workUnitType);
	}

	/**
	 * A specific job can be assigned to a given worker type.
	 * 
	 * @param workerClass
	 *            is a client job aspiring a special pool.
	 * @param workUnitTypeName
	 *            is the registered work pool name
	 */
	public void declareAsWorkUnitType(Class workerClass, String workUnitTypeName) {
		WorkUnitType poolRec = (WorkUnitType) typesByName.get(workUnitTypeName);
		if (poolRec == null) {
			throw new IllegalArgumentException("Unknown work unit class: "
					+ workUnitTypeName);
		}
		// A later declaration for the same class replaces the earlier one.
		typesByClass.put(workerClass, poolRec);
	}

	/**
	 * Removes the assignment of the worker class to the executor service.
	 * 
	 * @param workerClass
	 */
	public void removeWorkUnitTypeDeclaration(Class workerClass) {
		typesByClass.remove(workerClass);
	}

	/**
	 * Provides the executor service for the worker class.
	 * 
	 * @param workerClass
	 *            is the class of the work unit
	 * @return the executor service of the matched work unit type, or
	 *         the default work unit type.
	 */
	private ExecutorService executorFor(Class workerClass) {
		// Matches the exact runtime class only. Subclasses of a declared class fall back to the
		// default type.
		WorkUnitType rec = (WorkUnitType) typesByClass.get(workerClass);

		if (rec == null) {
			return defaultType.getExecutor();
		}

		return rec.getExecutor();
	}

	/**
	 * It returns the concurrent degree of the work unit type. For
	 * container-controlled environments, the concurrent degree can be only a
	 * hypothesis and the execution planning can express only semi-quantitative
	 * expectations about the planned work units. The work units must care to
	 * stop workers pulling values (e.g. instances of Blackboards), when the
	 * queue is empty, and no results are expected in the near future.
	 * 
	 * @param worker is the work unit
	 * @return the concurrent degree assigned to the work unit type.
	 * 
	 */
	public int getConcurrencyDegree(Callable worker) {
		// The argument is an instance; getWorkUnitType looks it up by its runtime class. A thread
		// count of -1 becomes the processor count.
		int concurrentDegree = getWorkUnitType(worker).getThreadCount();

		// -1 means unlimited
		if (concurrentDegree == -1) {
			return Runtime.getRuntime().availableProcessors();
		}

		return concurrentDegree;
	}

	/**
	 * Provides the defined or default work unit type for the given worker
	 * class.
	 * 
	 * @param worker
	 *            is the job instance
	 * @return the found or default work unit type.
	 */
	protected WorkUnitType getWorkUnitType(Callable worker) {
		WorkUnitType workUnitType = (WorkUnitType) typesByClass
				.get(worker.getClass());
		if (workUnitType == null) {
			return defaultType; // the default pool
		}

		return workUnitType;
	}

	/**
	 * It shuts down all pools.
	 */
	public void shutdown() {
		shutDown = true;
		for (Iterator iter = typesByName.values().iterator(); iter.hasNext();) {
			WorkUnitType poolRec = (WorkUnitType) iter.next();
			poolRec.getExecutor().shutdown();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.concurrent.ExecutorService#shutdownNow()
	 */
	public List shutdownNow() {
		shutDown = true;
		// The tasks that never started, gathered from every pool.
		List notStarted = new ArrayList();
		for (Iterator iter = typesByName.values().iterator(); iter.hasNext();) {
			WorkUnitType workUnitType = (WorkUnitType) iter.next();
			notStarted.addAll(workUnitType.getExecutor()
					.shutdownNow());
		}
		return notStarted;
	}

	/**
	 * It shuts down the executors and clears the registered work unit types.
	 */
	private void reset() {
		// Stops the old pools, interrupting running tasks, before the indexes are cleared.
		shutdownNow();
		// clear executors and indexes
		defaultType = null;
		typesByName.clear();
		typesByClass.clear();
	}

	/**
	 * Provides the only instance of the class ("singleton+"), making possible
	 * to initialize it before use in a coordinated way.
	 * 
	 * @return the instance of the manager
	 */
	public static WorkUnitManager getInstance() {
		return instance;
	}

	public Future submit(Callable task) {
		return instance.executorFor(task.getClass()).submit(task);
	}

	public static int getConcurrDegree(Callable worker) {
		return instance.getConcurrencyDegree(worker);
	}

	/**
	 * Worker is not a Callable, so calls with a Worker resolve here. They ignore class
	 * declarations and use the default type's count, which createDefaultTypes sets to the
	 * processor count.
	 */
	public static int getConcurrDegree(Worker worker) {
		// all workers use the default concurrent degree
        return instance.defaultType.getThreadCount();
	}

	/**
	 * Initializes the executor by concurrentDegree array. The workers register
	 * the invocation induced by their worker instances by this interface.
	 * 
	 * @param wutypes
	 */
	public static void initExecutors(List wutypes) {

		// Existing pools are stopped before the argument is checked.
		instance.reset();

		if (wutypes == null) {
			throw new NullPointerException();
		}

		Iterator i = wutypes.iterator();
		while(i.hasNext()) {

			WorkUnitType rootType = (WorkUnitType) i.next();

			// Matched ignoring case. If several types match, the last one in the list becomes the
			// fallback.
			if (rootType.getName().equalsIgnoreCase("default")) {
				// Name of the default (fallback) type.
				instance.defaultType = rootType;
			}

			instance.addWorkUnitType(rootType); // indexed by name
		}
		instance.shutDown = false;
		
		if ( logger.isLoggable(Level.FINE)) {
			logger.fine("initExecutors: instance.defaultWorkUnitType=" + instance.defaultType);
		}
		
	}
	
    /**
     * Initializes the work unit manager with default values.
     */
    public static void initDefault() throws Exception {
        instance.reset();
        List wutypes = createDefaultTypes();
        ConcurrentHashMap assignments = WorkUnitConfig
                .getWorkUnitConfigs();
        // Configured types must be in the list before initExecutors registers them by name. Class
        // declarations come after, because declareAsWorkUnitType looks types up by name.
        if (assignments != null) {
            List configs = configsOf(assignments);
            applyConfigs(wutypes, configs);
        }
        initExecutors(wutypes);
        if (assignments != null) {
            declareClasses(wutypes, assignments);
        }
    }
    
    private static void applyConfigs(List workUnitTypes, List configs) {
        for (Iterator it = configs.iterator(); it.hasNext();) {
            WorkUnitConfig config = (WorkUnitConfig) it.next();
            // Each configured type gets its own cached pool, which creates threads on demand. The
            // configured count is only reported through getThreadCount.
            workUnitTypes.add(new WorkUnitType(
            		config.getName(), 
            		config.getThreadCount(), 
            		createDefaultExecutor()));          
        }
    }    
    
    private static List createDefaultTypes() {
        List types = new ArrayList();
        types.add(new WorkUnitType(
        				"default",
        				Runtime.getRuntime().availableProcessors(), 
        				createDefaultExecutor()));
        return types;
    }

    private static ExecutorService createDefaultExecutor() {
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        // The cached pool creates threads on demand and reclaims ones idle for 60 seconds.
        return Executors.newCachedThreadPool(new ThreadFactory() {            
            public Thread newThread(Runnable runnable) {
                Thread t;                
                if (logger.isLoggable(Level.FINE)) {
                    // At FINE level, each interrupt logs a stack trace showing the caller. The
                    // level is checked once, when the thread is created.
                    t = new Thread(runnable) {
                        public void interrupt() {
                            logger.log(Level.FINE, "Thread interrupted", new Exception());
                            super.interrupt();
                        }                            
                    };
                }
                else {
                    t = defaultFactory.newThread(runnable);
                }
                // Daemon threads, so idle pools do not keep the JVM running.
                t.setDaemon(true);
                return t;
            }
        });
    }
    
    private static List configsOf(ConcurrentHashMap assignments) {
        List configs = new ArrayList();
        // One entry per assignment, so a type assigned to two classes appears twice.
        // addWorkUnitType keeps only the first.
        for (Iterator it = assignments.values().iterator(); it.hasNext();) {            
            configs.add(it.next());
        }
        return configs;
    }    

	private static void declareClasses(List wutypes, ConcurrentHashMap assignments) throws ClassNotFoundException {
        
        for (Iterator it = assignments.keySet().iterator(); it.hasNext(); ) {
            String className = (String)it.next();
            WorkUnitConfig poolRec = null;
            String poolName;
            Object value = assignments.get(className);
            // Values read by WorkUnitConfig are WorkUnitConfig objects; a map may also give the
            // type name as a String.
            if (value instanceof WorkUnitConfig) {
                poolRec = (WorkUnitConfig)value;
                poolName = poolRec.getName();
            }
            else {
                poolName = (String)value;
            }
            try {
                instance.declareAsWorkUnitType(
                		Class.forName(className), 
                		poolName
                );
            }
            catch (ClassNotFoundException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Problem loading class " + className, e);
                }
            }
        }
	}

	/**
	 * Termination queries and the bulk invoke methods are not supported; work enters through
	 * submit and execute only.
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		throw new UnsupportedOperationException();
	}

	public List invokeAll(Collection tasks) throws InterruptedException {
		throw new UnsupportedOperationException();		
	}

	public List invokeAll(Collection tasks, long timeout, TimeUnit unit) throws InterruptedException {
		throw new UnsupportedOperationException();	
	}

	public Object invokeAny(Collection tasks) throws InterruptedException, ExecutionException {
		throw new UnsupportedOperationException();	
	}

	public Object invokeAny(Collection tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		throw new UnsupportedOperationException();	
	}

	public boolean isShutdown() {
		return shutDown;
	}


	public boolean isTerminated() {
		throw new UnsupportedOperationException();	
	}


	public Future submit(Runnable task) {
		// WorkerController submits its workers here, so a declaration for the concrete worker
		// class selects its pool. The returned Future wraps the worker and is separate from the
		// worker itself.
		return instance.executorFor(task.getClass()).submit(task);
	}


	public Future submit(Runnable task, Object result) {	
		throw new UnsupportedOperationException();	
	}

	public void execute(Runnable command) {
		// Routed by runtime class, like submit.
		instance.executorFor(command.getClass()).execute(command);
	}

}
