/*
 * Runs a Callable as a work unit. setInput casts the input to Callable, throwing
 * ClassCastException for any other type, and call delegates to it.
 */
package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.Callable;

public class CallableToWorkUnitAdapter implements WorkUnit {

    private Callable callable;
    
    @Override
    public Object call() throws Exception {
        return callable.call();
    }

    @Override
    public void setInput(Object input) {
        this.callable = (Callable) input;
    }
    
}
