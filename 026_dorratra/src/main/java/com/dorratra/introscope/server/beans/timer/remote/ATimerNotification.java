package com.dorratra.introscope.server.beans.timer.remote;

/**
 * This is a convenience class.
 * 
 */
public abstract class ATimerNotification implements ITimerNotification {

    /**
     * Redeclared without the throws clause, so subclasses cannot throw ConnectionException from
     * timerFired.
     */
    @Override
    public abstract void timerFired(long delayBehind);

    /** after closing no commands will be received */
    public void closing() {
    }

}
