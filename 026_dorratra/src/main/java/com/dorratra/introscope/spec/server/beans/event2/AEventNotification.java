/*
 * Base receiver of asynchronous event query results: subclasses supply handleEvents, while
 * exception reports and closing notices are ignored by default.
 */
package com.dorratra.introscope.spec.server.beans.event2;

abstract public class AEventNotification implements IEventNotification {
    public AEventNotification() {
    }

    public void reportException(Exception ex) {
        // Do nothing.
    }
 
    public void closing() {
        // Do nothing.
    }
    
    abstract public void handleEvents(AEvent[] events);
}
