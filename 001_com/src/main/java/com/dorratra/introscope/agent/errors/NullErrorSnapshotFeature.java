/*
 * Singleton no-op IErrorSnapshotFeature used when the current thread has no registered feature, so
 * callers need no null check; flagging always returns false and throttle changes are ignored.
 */
package com.dorratra.introscope.agent.errors;

public class NullErrorSnapshotFeature implements IErrorSnapshotFeature {

    public static final NullErrorSnapshotFeature INSTANCE = new NullErrorSnapshotFeature();
    
    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private NullErrorSnapshotFeature() { }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.errors.IErrorSnapshotFeature#flagErrorInManagedApplication(java.lang.String)
     */
    public boolean flagErrorInManagedApplication(String errorMessage) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.errors.IErrorSnapshotFeature#setThrottle(com.dorratra.introscope.agent.errors.Throttle)
     */
    public void setThrottle(Throttle throttle) {
    }
}
