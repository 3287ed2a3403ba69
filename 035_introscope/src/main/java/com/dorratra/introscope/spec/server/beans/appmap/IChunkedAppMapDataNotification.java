package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Interface for receiving the result from a map queries. 
 *
 * @see AsyncAppMapDataResultSet
 */
public interface IChunkedAppMapDataNotification extends ICallback {
    /**
     * Callback to provide data back to a client.
     *
     * @param edges results for the query
     * @throws ConnectionException thrown when the callback cannot be performed because of a failed connection
     * */
    public void handleEdges(final IAppMapEdge[] edges) throws ConnectionException;

    /**
     * Callback to indicate that there will be no more data returned for the
     * query.
     *
     * @throws ConnectionException thrown when the callback cannot be performed because of a failed connection
     */
    public void queryComplete() throws ConnectionException;

    /**
     * Reports failures for specified query to client.
     * @param exception
     * @throws ConnectionException
     */
    public void reportException(final Exception exception) throws ConnectionException;
    
    /**
     * Delivers edges reported as updated. It throws ConnectionException when the callback cannot
     * reach the client.
     */
    public void handleUpdatedEdges(final IAppMapEdge[] edges) throws ConnectionException;
    
    /**
     * Delivers edges reported as deleted; same connection contract.
     */
    public void handleDeletedEdges(final IAppMapEdge[] edges) throws ConnectionException;

	/**
	 * Delivers vertices reported as updated.
	 */
	public void handleUpdatedVertices(final IAppMapVertex[] vertices) throws ConnectionException;

	/**
	 * Delivers vertices reported as deleted.
	 */
	public void handleDeletedVertices(final IAppMapVertex[] vertices) throws ConnectionException;
}
