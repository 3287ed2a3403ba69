package com.dorratra.introscope.spec.server.beans.apm;

import com.dorratra.apm.model.data.IApmAgent;
import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmMetricPath;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.IApmVertexType;
import com.dorratra.apm.model.data.IBaseApmObject;
import com.dorratra.apm.model.data.criteria.AgentQueryCriteria;
import com.dorratra.apm.model.data.criteria.EdgeQueryCriteria;
import com.dorratra.apm.model.data.criteria.ObsoleteObjectsQueryCriteria;
import com.dorratra.apm.model.data.criteria.OwnerQueryCriteria;
import com.dorratra.apm.model.data.criteria.VertexQueryCriteria;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.spec.server.beans.apm.notification.AsyncApmEdgeDataResultSet;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Collection;

/**
 * The application model service.
 */
public interface IApmService extends IMessageService {
    
    /**
     * Returns a collection of edges that satisfy the criteria.
     * 
     * @param sessionToken the session token.
     * @param criteria the edge match criteria.
     * @return the collection of edges that meet criteria.
     * @throws ConnectionException if the connection to the service was lost or unable to be made.
     * @throws IllegalSessionException if the session with the token is not active. 
     */
    public Collection<? extends IApmEdge> getEdgesBy(SessionToken sessionToken, EdgeQueryCriteria criteria) throws ConnectionException, IllegalSessionException;

    /**
     * Place the edges that meet criteria in an asynchronous result set.
     * 
     * @param sessionToken the session token
     * @param criteria the edge match criteria
     * @param resultSet the result set
     * @throws ConnectionException if the connection to the service was lost or unable to be made.
     * @throws IllegalSessionException if the session with the token is not active. 
     */
    public void getEdgesAsyncBy(SessionToken sessionToken, EdgeQueryCriteria criteria, AsyncApmEdgeDataResultSet resultSet) throws ConnectionException, IllegalSessionException;
    
    /**
     * @param sessionToken the session token 
     * @return all the APM owners
     * @throws ConnectionException    if the connection to the service was lost or unable to be made.
     */
    public Collection<? extends IApmOwner> getAllOwners(SessionToken sessionToken) throws ConnectionException, IllegalSessionException;
    
    /**
     * Returns every owner type. Like the other getters here, it needs the session token to belong
     * to an active session, or it throws IllegalSessionException. It throws ConnectionException
     * when the service cannot be reached. Unlike the owner, vertex and agent getters, the element
     * type is exactly OwnerType rather than a bounded wildcard, so callers get a
     * Collection<OwnerType> with no cast needed.
     */
    public Collection<OwnerType> getAllOwnerTypes(SessionToken sessionToken) throws ConnectionException, IllegalSessionException;

    /**
     * Returns a collection of owners that satisfy the criteria.
     * 
     * @param sessionToken the session token.
     * @param criteria the owner match criteria.
     * @return the collection of owners that meet criteria.
     * @throws ConnectionException    if the connection to the service was lost or unable to be made.
     */
    public Collection<? extends IApmOwner> getOwnersBy(SessionToken sessionToken, OwnerQueryCriteria criteria) throws ConnectionException, IllegalSessionException;

    /**
     * @param sessionToken the session token     
     * @return all the APM vertex types
     * @throws ConnectionException    if the connection to the service was lost or unable to be made.
     */
    public Collection<? extends IApmVertexType> getAllVertexTypes(SessionToken sessionToken) throws ConnectionException, IllegalSessionException;


    /**
     * Returns a collection of vertexes that satisfy the criteria.
     * 
     * @param sessionToken the session token.
     * @param criteria the vertex match criteria.
     * @return the collection of vertexes that meet criteria.
     * @throws ConnectionException    if the connection to the service was lost or unable to be made.
     * @throws IllegalSessionException if the session for the token is not active. 
     */
    public Collection<? extends IApmVertex> getVerticesBy(SessionToken sessionToken, VertexQueryCriteria criteria) throws ConnectionException, IllegalSessionException;

    /**
     * Returns a collection of agents that satisfy the criteria.
     * 
     * @param sessionToken the session token.
     * @param criteria the agent match criteria.
     * @return the collection of agents that meet criteria.
     * @throws ConnectionException    if the connection to the service was lost or unable to be made.
     * @throws IllegalSessionException if the session for the token is not active. 
     */
    public Collection<? extends IApmAgent> getAgentsBy(SessionToken sessionToken, AgentQueryCriteria criteria) throws ConnectionException, IllegalSessionException;

    /**
     * @return all the agents
     * @throws ConnectionException    if the connection to the service was lost or unable to be made.
     * @throws IllegalSessionException if the session for the token is not active. 
     */
    public Collection<? extends IApmAgent> getAllAgents(SessionToken sessionToken) throws ConnectionException, IllegalSessionException;

    /**
     * Returns a collection of metric paths that satisfy the criteria.
     * 
     * @param sessionToken the session token.
     * @param criteria the vertex query criteria.
     * @return the collection of metric paths that satisfy the criteria.
     * @throws ConnectionException   if the connection to the service was lost or unable to be made.
     */
    public Collection<? extends IApmMetricPath> getMetricPathsBy(SessionToken sessionToken, VertexQueryCriteria criteria) throws ConnectionException, IllegalSessionException;

    /**
     * Returns a collection of apm entities that are obsolete and can be pruned
     * 
     * @param sessionToken the session token.
     * @param criteria the obsolete objects query criteria.
     * @return returns the obsolete entities.
     * @throws ConnectionException   if the connection to the service was lost or unable to be made.
     */
    public <E extends IBaseApmObject> Collection<E> getObsoleteEntities(SessionToken sessionToken, ObsoleteObjectsQueryCriteria<E> criteria) throws ConnectionException, IllegalSessionException;
}
