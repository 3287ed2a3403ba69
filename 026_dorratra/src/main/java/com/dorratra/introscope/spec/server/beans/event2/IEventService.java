package com.dorratra.introscope.spec.server.beans.event2;

import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Map;

public interface IEventService extends IMessageService, IIsengardCompressed {
    void insertEvents(AEvent[] events) throws ConnectionException;

    void insertEventsSync(AEvent[] events) throws ConnectionException;

    void insertEventsSyncCheckDups(AEvent[] events) throws ConnectionException;

    AEvent[] executeSyncQuery(SessionToken token, EventQuery query) throws ConnectionException, IllegalSessionException, QueryException;
	
	void executeAsyncQuery(SessionToken token, EventQuery query, AsyncEventResultSet callback) throws ConnectionException;

    AEvent getFullEvent(String id) throws ConnectionException, QueryException;
    
    // Returns the full events for the given event ids.
    public Map getFullEvents(String[] ids) throws ConnectionException;
    
    // Returns the events that contain the passed-in correlation key.
    // If fullEventData is set to true, this method returns AEvents with body data.
    // If fullEventData is set to false, this method returns AEvents without body data (just the header).
    AEvent[] getCorrelatedEvents(SessionToken token, String correlationId, boolean fullEventData, boolean leastRecentFirst) throws ConnectionException, QueryException;
}
