/*
 * No-op implementation of IChunkedAppMapDataNotification: every callback for edges, vertices,
 * completion, errors and closing returns at once without touching its arguments, so a subclass
 * needs to override only the notifications it wants.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * AsyncAppMapDataResultSet takes an instance of this class as its handler; exceptions passed to
 * reportException are dropped unless a subclass overrides it.
 */
public class AAppMapDataNotification implements IChunkedAppMapDataNotification {

    public AAppMapDataNotification() {
    }

	public void handleEdges(IAppMapEdge[] edges) throws ConnectionException {
        //Do nothing
	}

	public void queryComplete() throws ConnectionException {
        //Do nothing
	}

	public void reportException(Exception e) throws ConnectionException {
        //Do nothing
	}

    public void closing() throws ConnectionException {
		//Do nothing        
    }

	public void handleDeletedEdges(IAppMapEdge[] edges) throws ConnectionException {
        //Do nothing
	}

	public void handleDeletedVertices(IAppMapVertex[] vertices) throws ConnectionException {
        //Do nothing
	}

	public void handleUpdatedEdges(IAppMapEdge[] edges) throws ConnectionException {
        //Do nothing
	}

	public void handleUpdatedVertices(IAppMapVertex[] vertices) throws ConnectionException {
        //Do nothing
	}

}
