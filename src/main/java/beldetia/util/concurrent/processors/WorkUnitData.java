package beldetia.util.concurrent.processors;

import java.util.concurrent.ExecutionException;

/**
 * What goes through the output queue: the result of a work unit, the exception that the unit
 * threw for its input, or the end marker.
 */
public class WorkUnitData {

    /**
     * Marks the end of the output; compared by identity.
     */
    static final WorkUnitData END = new WorkUnitData(null, null);

    /**
     * Both fields are null in END too; a null result is a different object, so only identity tells
     * it from the end.
     */
    private Object result;
    private Exception error;

    WorkUnitData(Object result, Exception error) {
        this.result = result;
        this.error = error;
    }

    /**
     * @return the unit's result
     * @throws ExecutionException with the unit's exception, if it threw one
     */
    Object getResult() throws ExecutionException {
        if (error != null) {
            // A new ExecutionException on each call, with the unit's exception as cause.
            throw new ExecutionException(error);
        }
        return result;
    }
}
