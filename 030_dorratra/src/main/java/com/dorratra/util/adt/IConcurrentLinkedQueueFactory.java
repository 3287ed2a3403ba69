package com.dorratra.util.adt;

/**
 * Implementations are loaded by ConcurrentFactoryLoader. It needs a public no-arg constructor,
 * plus a public (IModuleFeedbackChannel, IndexedProperties) one when properties are supplied.
 */
public interface IConcurrentLinkedQueueFactory
{
    /**
     * A blocking queue to be taken from by one thread only.
     */
    IConcurrentBlockingQueue getConcurrentBlockingQueueSingleConsumer();

    /**
     * A blocking queue that any number of threads may take from.
     */
    IConcurrentBlockingQueue getConcurrentBlockingQueue();

    IConcurrentQueue getConcurrentQueue();
}
