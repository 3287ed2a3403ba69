/*
 * Gives empty bodies for the edge, vertex, completion and exception callbacks of
 * IApmEdgeDataNotification, so a handler passed to AsyncApmEdgeDataResultSet overrides only what
 * it needs; any callback it leaves alone silently discards its data.
 */
package com.dorratra.introscope.spec.server.beans.apm.notification;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Collection;

/**
 * IApmEdgeDataNotification base class whose callbacks do nothing. Subclasses override the callbacks they need.
 *
 */
public class AApmEdgeDataNotification implements IApmEdgeDataNotification {

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEdges(Collection<? extends IApmEdge> theEdges) throws ConnectionException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleDeletedEdges(Collection<? extends IApmEdge> theEdges) throws ConnectionException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleUpdatedEdges(Collection<? extends IApmEdge> theEdges) throws ConnectionException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void queryComplete() throws ConnectionException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportException(Exception theE) throws ConnectionException {}

    public void closing() throws ConnectionException {}


    /**
     * Deleted vertices are ignored unless a subclass overrides this.
     */
    @Override
    public void handleDeletedVertices(Collection<? extends IApmVertex> theVertices) throws ConnectionException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleUpdatedVertices(Collection<? extends IApmVertex> theVertices) throws ConnectionException {}
}
