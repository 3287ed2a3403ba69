package com.dorratra.introscope.agent.grizzly.imdg;

/**
 * Declare the method to get the distributed instance.
 *
 */
public interface DistributedGridServerInstance<T> {

    /**
     * get the distributed storage instance. Custom for each storage solution.
     *
     * @return the distributed storage instance
     */
    T getServerInstance();
}
