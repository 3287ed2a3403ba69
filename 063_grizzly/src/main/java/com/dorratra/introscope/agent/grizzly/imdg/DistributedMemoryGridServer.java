package com.dorratra.introscope.agent.grizzly.imdg;

/**
 * Starts and initializes the distributed memory grid
 *
 */
public interface DistributedMemoryGridServer {

    /**
     * Starts the distributed grid with a storage engine that supports in-memory grids
     *
     * @return the started grid server instance
     */
    DistributedGridServerInstance<?> startServer();

    /**
     * Initializes the grid with all data storage objects.
     *
     */
    void initialize();

}
