package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerFactory;

import java.util.concurrent.BlockingQueue;

/**
 * Creates workers that take inputs from the input producer, run a work unit of the work unit
 * factory on each and put the outcome into the output queue as WorkUnitData.
 */
public class InOutQueuedWorkerFactory extends WorkerFactory {

    private InputProducer inputProducer;

    private BlockingQueue outputQueue;

    public InputProducer getInputProducer() {
        return inputProducer;
    }

    public void setInputProducer(InputProducer inputProducer) {
        this.inputProducer = inputProducer;
    }

    BlockingQueue getOutputQueue() {
        return outputQueue;
    }

    void setOutputQueue(BlockingQueue outputQueue) {
        this.outputQueue = outputQueue;
    }

    /**
     * Each worker gets its own unit from the factory, so no unit is shared between threads; the
     * test expects three units for three workers.
     */
    public Worker createWorker() throws Exception {
        return new WorkUnitWorker(inputProducer, getWorkUnitFactory().createWorkUnit(), outputQueue) {

            protected boolean processInput() throws Exception {
                Object input;
                // hasNext and getNext under one lock, so two workers never both take the last
                // input.
                synchronized (inputProducer) {
                    // False only when the producer has no more input.
                    if (!inputProducer.hasNext()) {
                        return false;
                    }
                    input = inputProducer.getNext();
                }
                WorkUnitData data;
                try {
                    workUnit.setInput(input);
                    data = new WorkUnitData(workUnit.call(), null);
                } catch (Exception e) {
                    data = new WorkUnitData(null, e);
                }
                // BlockingQueue.put blocks while a bounded queue is full, holding the worker back
                // until results are taken.
                outputQueue.put(data);
                return true;
            }
        };
    }
}
