package com.dorratra.introscope.util;

/**
 * Receives the new availability state itself, not a toggle.
 */
public interface IHistoricalDataServicesListener {
    /**
     * Called when the services database availability changes.
     * 
     * @param available Whether the database is now available.
     */
    void IHistoricalDataServicesListener_databaseAvailabilityChanged(boolean available);
}
