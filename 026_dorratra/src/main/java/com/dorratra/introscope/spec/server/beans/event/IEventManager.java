package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Map;

/**
 * The event manager message service manages the reception and retrieval of
 * events.
 * 
 */
public interface IEventManager extends IMessageService, IIsengardCompressed
{
	/**
	 * The maximum number of events returned by clamped queries.
	 */
	public static final int kMaxEventsClampedResultsSize = 3;

	/**
	 * Returns an array of {@link IEventDataHeader} primitives for events that
	 * match an <code>EventQuery</code>.
	 * 
	 * @param sessionToken
	 *            the session token from logging in
	 * @param eventQuery
	 *            an object which describes the criteria for this query
	 * @return a nonempty array of {@link IEventDataHeader}s corresponding to
	 *         events that could be retrieved
	 * @throws IllegalSessionException
	 *             if the session is not valid or expired
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws NullPointerException
	 *             if any of the arguments are <code>null</code>
	 * @throws QueryException
	 *             thrown if the query was not allowed, such as being too large.
	 */
	public IEventDataHeader[] executeEventQuery(SessionToken sessionToken, EventQuery eventQuery)
			throws ConnectionException, IllegalSessionException, QueryException;

	/**
	 * Returns an array of {@link IEventDataHeader} primitives for events that
	 * match an <code>SimpleEventQuery</code>.
	 * 
	 * @param token
	 *            the session token from logging in
	 * @param query
	 *            an object which describes the criteria for this query
	 * @return a non-empty array of {@link IEventDataHeader}s corresponding to
	 *         events that could be retrieved
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws IllegalSessionException
	 *             if the session is not valid or expired
	 * @throws QueryException
	 *             raised if a non-IOException occurs during the query
	 */
	public IEventDataHeader[] executeEventQuery(SessionToken token, SimpleEventQuery query) throws ConnectionException,
			IllegalSessionException, QueryException;

	/**
	 * Returns an array of {@link IEventData} for the specified request
	 * parameters. This can only send back a limited number of events to guard
	 * against running the client out of memory.
	 * 
	 * @param token
	 *            the session token.
	 * @param query
	 *            The search query parameters.
	 * @return a non-empty array of {@link IEventData}s corresponding to events
	 *         that could be retrieved
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws IllegalSessionException
	 *             if the session is not valid or expired
	 * @throws QueryException
	 *             Thrown if a non-IOException occurs on the server during the
	 *             query.
	 */
	public IEventData[] executeFullEventQuery(SessionToken token, SimpleEventQuery query) throws ConnectionException,
			IllegalSessionException, QueryException;

	/**
	 * Returns an array of {@link IEventDataHeader}s corresponding to the events
	 * with the specified query patterns within a period of time.
	 * 
	 * @param sessionToken
	 *            the session token from logging in
	 * @param historicalQueryRange
	 *            a period of time, expressed either in time periods from the
	 *            current time or specific times
	 * @param query
	 *            a SQL like predicate string describing the query
	 * @param maxResults
	 *            The maximum number of events to return.
	 * @return a non-empty array of {@link IEventDataHeader}s corresponding to
	 *         events that could be retrieved
	 * @throws IllegalSessionException
	 *             if the session is not valid or expired
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws NullPointerException
	 *             if any of the arguments are <code>null</code>
	 * @throws QueryException
	 *             thrown if the query was not allowable for some reason, such
	 *             as being too large
	 * @deprecated Use {@link #executeEventQuery(SessionToken, SimpleEventQuery)}
	 *             instead.
	 */
	@Deprecated
	public IEventDataHeader[] executeEventQuery(SessionToken sessionToken,
			HistoricalQueryRange historicalQueryRange, String query, int maxResults) throws ConnectionException,
			IllegalSessionException, QueryException;

	/**
	 * Returns an array of {@link IEventDataHeader}s corresponding to the events
	 * with the specified query patterns within a period of time. This is like
	 * the method
	 * {@link #executeEventQuery(SessionToken, HistoricalQueryRange, String, int)}
	 * , except that it is limited in the amount of events that can be received
	 * in one query.
	 * 
	 * @param sessionToken
	 *            the session token from logging in
	 * @param historicalQueryRange
	 *            a period of time, expressed either in time periods from the
	 *            current time or specific times
	 * @param query
	 *            a SQL like predicate string describing the query
	 * @return a non-empty array of {@link IEventDataHeader}s corresponding to
	 *         events that could be retrieved
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws IllegalSessionException
	 *             if the session is not valid or expired
	 * @throws QueryException
	 *             raised if a non-IOException occurs during the query
	 * @deprecated Use #executeEventQuery(SessionToken, SimpleEventQuery)
	 */
	@Deprecated
	public IEventDataHeader[] executeClampedEventQuery(SessionToken sessionToken,
			HistoricalQueryRange historicalQueryRange, String query) throws ConnectionException,
			IllegalSessionException, QueryException;

	/**
	 * Returns an array of {@link IEventDataHeader}s corresponding to the events
	 * with the specified query patterns within a period of time.
	 * 
	 * @param sessionToken
	 *            the session token from logging in
	 * @param historicalQueryRange
	 *            a period of time, expressed either in time periods from the
	 *            current time or specific times
	 * @param agentName agent name to limit search to
	 * @param query
	 *            a SQL like predicate string describing the query
	 * @param maxResults
	 *            The maximum number of events to return.
	 * @return a non-empty array of {@link IEventDataHeader}s corresponding to
	 *         events that could be retrieved
	 * @throws IllegalSessionException
	 *             if the session is not valid or expired
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws NullPointerException
	 *             if any of the arguments are <code>null</code>
	 * @throws QueryException
	 *             thrown if the query was not allowable, such as being too
	 *             large.
	 * @deprecated Use #executeEventQuery(SessionToken, SimpleEventQuery)
	 */
	@Deprecated
	public IEventDataHeader[] executeEventQuery(SessionToken sessionToken,
			HistoricalQueryRange historicalQueryRange, AgentName agentName, String query, String[] eventTypes, int maxResults)
			throws ConnectionException, IllegalSessionException, QueryException;

	/**
	 * Returns an array of {@link IEventDataHeader}s corresponding to the events
	 * with the specified query patterns within a period of time. This is like
	 * the method
	 * {@link #executeEventQuery(SessionToken, HistoricalQueryRange, AgentName, String, String[], int)}
	 * , except that it is limited in the amount of events that can be received
	 * in one query.
	 * 
	 * @param sessionToken
	 *            the session token from logging in
	 * @param historicalQueryRange
	 *            a period of time, expressed either in time periods from the
	 *            current time or specific times
	 * @param agentName
	 *            agent name to limit search to
	 * @param query
	 *            a SQL like predicate string describing the query
	 * @return a non-empty array of {@link IEventDataHeader}s corresponding to
	 *         events that could be retrieved
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws IllegalSessionException
	 *             if the session is not valid or expired
	 * @throws QueryException
	 *             raised if a non-IOException occurs during the query
	 * @deprecated Use #executeEventQuery(SessionToken, SimpleEventQuery)
	 */
	@Deprecated
	public IEventDataHeader[] executeClampedEventQuery(SessionToken sessionToken,
			HistoricalQueryRange historicalQueryRange, AgentName agentName, String query, String[] eventTypes)
			throws ConnectionException, IllegalSessionException, QueryException;

	/**
	 * Returns an instance of {@link IEventData} corresponding to the specified
	 * identifier.
	 * 
	 * @param eventIdentifier
	 *            a unique id string for the event as returned by
	 *            <code>IEventDataHeader.getIdentifier()</code>
	 * @return an {@link IEventData} corresponding to the identifier
	 * @throws ConnectionException
	 *             thrown if an IOException occurs
	 * @throws QueryException
	 *             thrown if the query was not allowable, such as being too
	 *             large
	 * @throws NullPointerException
	 *             if eventIdentifier is <code>null</code>
	 */
	public IEventData getEventData(String eventIdentifier) throws ConnectionException, QueryException;

	/**
	 * Returns a <code>Map</code> of event identifier {@link String}s to
	 * {@link IEventData}.
	 * 
	 * @param eventIdentifiers the event identifiers.
	 * @return <code>Map</code> of event identifier {@link String}s to
	 *         {@link IEventData}.
	 * @throws ConnectionException
	 *             if there is problems connecting to EM.
	 * @throws QueryException
	 *             if an error occurs when doing the query.
	 */
	public Map getEventData(String[] eventIdentifiers) throws ConnectionException, QueryException;

	/**
	 * Returns whether or not the error management feature is turned on for this
	 * server.
	 * 
	 * @return <code>true</code> if the server supports error management;
	 *         <code>false</code> otherwise.
	 * @throws ConnectionException
	 *             thrown if there was a problem connecting to the server.
	 */
	public boolean isErrorManagementActivated() throws ConnectionException;

	/**
	 * Inserts the provided events into the server.
	 * 
	 * @param errors the events to add.
	 * @throws ConnectionException thrown if there was a problem connecting to the server
	 * @return events A header for each event indicating its ID for subsequent
	 *         lookups.
	 */
	public IEventDataHeader[] insertEvents(IEventData[] errors) throws ConnectionException;
	
	/**
	 * Returns an array of {@link IEventData}s corresponding to the events
	 * correlated with the specified identifier.
	 * 
	 * @param sessionToken the session token from logging in
	 * @param id an identifier for an event to correlate 
	 * @return a non-null or empty array of {@link IEventData}s corresponding
	 * to events correlated with this identifier
	 * @throws ConnectionException if there was a problem connecting to EM
	 * @throws IllegalSessionException if the session is not valid or expired
	 * @throws QueryException thrown if the query was not allowable, such as being too large
	 */
	public IEventData[] executeClampedCorrelatedEventsQuery(SessionToken sessionToken, String id)
		throws QueryException, ConnectionException, IllegalSessionException;

	/**
	 * Returns an array of {@link IEventData}s corresponding to the events
	 * correlated with the specified identifier and within the
	 * <code>SimpleEventQuery</code>.
	 * 
	 * @param sessionToken the session token from logging in
	 * @param query an object which describes the criteria for this query
	 * @param id an identifier for an event to correlate 
	 * @return a non-null or empty array of {@link IEventData}s corresponding
	 * to events correlated with this identifier
	 * @throws ConnectionException if there was a problem connecting to EM
	 * @throws IllegalSessionException if the session is not valid or expired
	 * @throws QueryException thrown if the query was not allowable, such as being too large
	 */
	public IEventData[] executeClampedCorrelatedEventsQuery(SessionToken sessionToken, SimpleEventQuery query, String id)
		throws QueryException, ConnectionException, IllegalSessionException;
}
