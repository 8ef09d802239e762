/*
 * Stores the input from setInput and passes it to process when called. Both methods are final, so
 * subclasses implement only process.
 */
package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

public abstract class AbstractWorkUnit implements WorkUnit {

    private Object input;
    
    @Override
    public final void setInput(Object input) throws ExecutionException {
        this.input = input;
    }
    
    public final Object call() throws Exception {
        return process(input);
    }
    
    public abstract Object process(Object input) throws Exception;

}
