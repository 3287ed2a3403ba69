package com.dorratra.introscope.spec.server.beans.event2;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

// IEventNotification is the interface that is implemented by classes that receive asynchronous event query notifications.
public interface IEventNotification extends ICallback {
    // handleEvents() passes the events that match the query specified in IEventService.executeAsyncQuery.
    void handleEvents(AEvent[] events) throws ConnectionException;
	void reportException(Exception ex) throws ConnectionException;
}
