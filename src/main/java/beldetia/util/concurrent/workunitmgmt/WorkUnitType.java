package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.ExecutorService;

/**
 * 
 * It contains an association of the work unit's name and thread count.
 * The thread count matches the parallel execution.
 * There are three types of work units:
 *  
 * <table border="1">
 * 	<th>Type</th><th>Thread count property value</th><th>Parallelism</th>
 * 	<tr><td>default</td><td>0</td><td>number of processors</td></tr>
 * 	<tr><td>unlimited</td><td>-1</td><td>unlimited</td></tr>
 * 	<tr><td>customized</td><td>the count (min 1)</td><td>count</td></tr>
 * </table>
 *
 */
class WorkUnitType {

	/**
	 * The name of the work unit type.
	 */
	private String name;

	/**
	 * The number of parallel threads.
	 */
	private int threadCount;

	/**
	 * The executor running the work units of this type.
	 */
	private ExecutorService executor;

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param threadCount
	 *            The threadCount to set.
	 */
	public void setThreadCount(int threadCount) {
		// Only -1 has a special meaning: getConcurrencyDegree turns it into the
		// processor count. Other values, including 0, are used as given.
		this.threadCount = threadCount;
	}

	/**
	 * @param executor
	 *            The executor to set.
	 */
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * Leaves name, count and executor unset; TextbookWorkUnitType fills them through the setters.
	 */
	public WorkUnitType() {

	}

	/**
	 * @param name
	 * @param threadCount
	 * @param executor
	 */
	public WorkUnitType(String name, int threadCount, ExecutorService executor) {
		this.name = name;
		this.threadCount = threadCount;
		// The executor is held by reference, so shutting it down through any holder stops this
		// type's work too.
		this.executor = executor;
	}

	/**
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the threadCount.
	 */
	public int getThreadCount() {
		return threadCount;
	}

	/**
	 * @return The executor.
	 */
	public ExecutorService getExecutor() {
		return executor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if ( obj instanceof WorkUnitType) {
			// Types are equal when their names match, whatever their count or executor. The other
			// type's name must not be null.
			return ((WorkUnitType)obj).getName().equals(name);
		}
		return false;
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
