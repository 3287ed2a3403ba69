package com.ca.apm.connection.location;

/**
 * A simple server location provider that always returns a single server location
 *
 * @param <T> Type of the server location
 */
public class SingleLocationProvider<T> implements ServerLocationProvider<T> {
    private final T singleLocation;

    public SingleLocationProvider(T singleLocation) {
        this.singleLocation = singleLocation;
    }

    @Override
    public T getNextLocation() {
        // Next and current always return the same object, so advancing to another location has no
        // effect; a null location is stored and returned as given.
        return singleLocation;
    }

    @Override
    public T getCurrentLocation() {
        return singleLocation;
    }
}
