package com.dorratra.introscope.spec.server.beans.apm.notification;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Collection;

/**
 * The callback for calls to getEdgesAsyncBy in IApmService.
 */
public interface IApmEdgeDataNotification extends IChunkedApmDataNotification {

    /**
     * Passes back the edges over one or more calls.
     *
     * @param theEdges edges
     * @throws ConnectionException connection exception
     */
    void handleEdges(Collection<? extends IApmEdge> theEdges) throws ConnectionException;

    /**
     * @param theEdges deleted edges
     * @throws ConnectionException connection exception
     */
    void handleDeletedEdges(Collection<? extends IApmEdge> theEdges) throws ConnectionException;

    /**
     * @param theEdges updated edges
     * @throws ConnectionException connection exception
     */
    void handleUpdatedEdges(Collection<? extends IApmEdge> theEdges) throws ConnectionException;

    /**
     * Updated vertices come through the same callback as edges. AApmEdgeDataNotification
     * implements this as a no-op.
     */
    void handleUpdatedVertices(Collection<? extends IApmVertex> theVertices) throws ConnectionException;

    /**
     * Deleted vertices also come through the edge callback. AApmEdgeDataNotification implements
     * this as a no-op.
     */
    void handleDeletedVertices(Collection<? extends IApmVertex> theVertices) throws ConnectionException;

}
