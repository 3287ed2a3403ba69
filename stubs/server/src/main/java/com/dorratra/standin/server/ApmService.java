/*
 * The server's stand-in: the server's (not in this repo) service of the application map's model (owners, vertices and
 * edges) for the console's maps. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.criteria.EdgeQueryCriteria;
import com.dorratra.apm.model.data.types.PermissionType;
import com.dorratra.introscope.appmap.common.AppMapAndApmDataObjectBuilder;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.beans.apm.notification.AsyncApmEdgeDataResultSet;
import com.dorratra.introscope.spec.server.beans.apm.notification.IApmEdgeDataNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Answers the maps' edge queries (IApmService.getEdgesBy, getEdgesAsyncBy: answered through {@link PartialService})
 * from the application map edges the agents sent: each edge in the model's form, once, where its owner (or, for
 * secondary context edges, its head or tail owner) and its vertices' hierarchy level match the criteria; the owners
 * are the session's user's to read.
 */
final class ApmService {

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;

	ApmService(PostOffice po, SessionManagerService sessions, AgentDataStore store, PrintStream out) {
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		fOut = out;
	}

	Collection<? extends IApmEdge> getEdgesBy(SessionToken sessionToken, EdgeQueryCriteria criteria) throws IllegalSessionException {
		fSessions.getSession(sessionToken);
		Set<IApmEdge> edges = new LinkedHashSet<IApmEdge>();
		for (String agent : fStore.getAgentNames()) {
			for (Object data : fStore.getAppMapData(agent, "edges")) {
				if (data instanceof IAppMapEdge) {
					IApmEdge edge;
					try {
						edge = AppMapAndApmDataObjectBuilder.buildEdge((IAppMapEdge) data);
					} catch (AppMapAndApmDataObjectBuilder.BadlyFormedObjectException e) {
						// an edge the model takes no vertex of (the agent's environment edge has no abstraction level)
						continue;
					}
					if (matches(edge, criteria)) {
						permit(edge.getOwner());
						permit(edge.getHeadOwner());
						permit(edge.getTailOwner());
						edges.add(edge);
					}
				}
			}
		}
		return new ArrayList<IApmEdge>(edges);
	}

	void getEdgesAsyncBy(SessionToken sessionToken, EdgeQueryCriteria criteria, AsyncApmEdgeDataResultSet resultSet)
			throws ConnectionException, IllegalSessionException {
		Collection<? extends IApmEdge> edges = getEdgesBy(sessionToken, criteria);
		fOut.println("Application map query " + criteria + ": " + edges.size() + " edges");
		CallbackConnector<IApmEdgeDataNotification> connector;
		try {
			connector = new CallbackConnector<IApmEdgeDataNotification>(fPostOffice, resultSet, IApmEdgeDataNotification.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
		connector.getInterface().handleEdges(edges);
		connector.getInterface().queryComplete();
	}

	private static boolean matches(IApmEdge edge, EdgeQueryCriteria criteria) {
		if (criteria.getVertexHierarchyLevel() != null && (!isOfLevel(edge.getHeadVertex(), criteria)
				|| !isOfLevel(edge.getTailVertex(), criteria))) {
			return false;
		}
		if (criteria.getOwner() != null) {
			return criteria.getOwner().equals(edge.getOwner()) || criteria.isSecondaryContextEdges()
					&& (isNamed(edge.getHeadOwner(), criteria.getOwner().getName()) || isNamed(edge.getTailOwner(), criteria.getOwner().getName()));
		}
		return criteria.getOwnerNamePrefix() == null || criteria.getOwnerType() == edge.getOwner().getType()
				&& edge.getOwner().getName() != null && edge.getOwner().getName().startsWith(criteria.getOwnerNamePrefix());
	}

	/**
	 * The stand-in has no access policy (as UserService): each user may do everything with each owner's data.
	 */
	private static void permit(IApmOwner owner) {
		if (owner != null) {
			owner.setPermission(PermissionType.ALL);
		}
	}

	private static boolean isOfLevel(IApmVertex vertex, EdgeQueryCriteria criteria) {
		return vertex.getHierarchyLevel() == criteria.getVertexHierarchyLevel();
	}

	private static boolean isNamed(IApmOwner owner, String name) {
		return owner != null && name.equals(owner.getName());
	}
}
