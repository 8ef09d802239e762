/*
 * Tracks a time budget in milliseconds that starts at construction.
 */
package beldetia.util.concurrent.util;

import java.util.concurrent.TimeoutException;

public class Timeout {

    private long timeout;
    private long startTime;
    
    public Timeout(long msec) {
        startTime = System.currentTimeMillis();
        timeout = msec;
    }

    public long getTimeout() {
        return timeout;
    }
    
    /**
     * Example: with a budget of 1000 and 400 elapsed it returns 600. It returns 0 at exactly 1000
     * and throws TimeoutException after that.
     */
    public long getRestTimeout() throws TimeoutException {
        long cur =  System.currentTimeMillis();
        long rest = timeout - (cur - startTime);
        if (rest < 0) {
            throw new TimeoutException();
        }
        return rest;
    }
    
}
