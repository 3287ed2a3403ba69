package com.ca.apm.connection.location;

/**
 * Hands a connection looper the server locations it connects to.
 *
 * @param <T> type of the server location
 */
public interface ServerLocationProvider<T> {

    /**
     * @return the location to try next
     */
    T getNextLocation();

    /**
     * @return the location tried last
     */
    T getCurrentLocation();
}
