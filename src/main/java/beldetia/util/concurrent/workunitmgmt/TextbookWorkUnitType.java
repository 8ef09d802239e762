package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work unit type whose thread count is computed from the processor count, the CPU utilization and the wait factor.
 */
class TextbookWorkUnitType extends WorkUnitType {
    
   private static final Logger logger = LogUtil.getLogger(TextbookWorkUnitType.class);
   
    public TextbookWorkUnitType(String name, double cpuUtil, double waitFactor) {
        setName(name);
        int tct = computeThreadCount(cpuUtil, waitFactor);
        setThreadCount(tct);
        setExecutor(new BlockingThreadPoolExecutor(tct));
        
    }   

    private int computeThreadCount(double cpuUtil, double waitFactor) {
        int procCount = Runtime.getRuntime().availableProcessors();        
        // The whole product is rounded down, and at least one thread is kept. With 4 processors,
        // 0.5 * (1 + 0.5) = 0.75 gives 3 threads.
        int tc = Math.max(1, (int)(procCount * cpuUtil * (1 + waitFactor)));
        if(logger.isLoggable(Level.FINE)) {
            logger.fine(getName() + " returning " + tc + " number of threads");
        }
        return tc;      
    }   
   
}
