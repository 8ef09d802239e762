package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A Callable that is given its input before each call, so one unit can process many inputs.
 */
public interface WorkUnit extends Callable {

    /**
     * Called before each call(), so call() works on the input set last.
     */
    public void setInput(Object input) throws ExecutionException;
}
