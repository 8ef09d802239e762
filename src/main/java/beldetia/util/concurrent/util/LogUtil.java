package beldetia.util.concurrent.util;

import java.util.logging.Logger;

/**
 * Log related static functions.
 *
 */
public class LogUtil {

    /**
     * Private constructor. 
     */
    private LogUtil() {
    }
    
    public static Logger getLogger(Class cls) {
        return Logger.getLogger(cls.getName());
    }
    
    /**
     * Finds the innermost cause of a Throwable.
     * 
     * @return the innermost cause's message (or its class name if it has no message), null if there is no cause.
     */
    public static String getInnermostMessage(Throwable thr) {
        // The thrown object itself is never the answer, and null comes back when it has no cause
        // at all.
        Throwable t = thr.getCause();
        Throwable prev = null;
        while (t != null) {
            prev = t;
            t = t.getCause();
        }
        // The class name stands in for a missing message, so the result is non-null whenever a
        // cause exists.
        return prev == null ? null :
            prev.getMessage() == null ? prev.getClass().getName() : prev.getMessage();
    }
}
