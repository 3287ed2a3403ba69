package com.dorratra.introscope.agent.errors;

/**
 * The error snapshot feature of one thread: told of each error in the managed application, it
 * decides, within its throttle, whether an error snapshot is sent.
 */
public interface IErrorSnapshotFeature {

    /**
     * @return true when the error was flagged for a snapshot.
     */
    public boolean flagErrorInManagedApplication(String errorMessage);

    public void setThrottle(Throttle throttle);
}
