/*
 * The server's stand-in: the server's (not in this repo) dependency map service, which the console's dependency
 * metric type viewers (116: most critical / most dependent, indirect) read. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.soa.dependencymap.DirectedGraph;
import com.dorratra.introscope.soa.dependencymap.IDependencyMap;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The map of which operation calls which, made from the application map edges the agents send: an edge from the
 * tail vertex (the caller) to the head vertex (the called), each vertex labelled with its full metric path
 * (domain|host|process|agent|vertex label). The environment identifier vertices (the edge between them that each agent
 * sends tells its environment, no call) and vertices of no agent are left out. The map's timestamp is the time the
 * stand-in first saw it as it is.
 */
final class DependencyMapService implements IDependencyMap {

	private final AgentDataStore fStore;

	private Set<List<String>> fEdges = new LinkedHashSet<List<String>>();

	private long fTimestamp;

	DependencyMapService(AgentDataStore store) {
		fStore = store;
	}

	public boolean hasDependencyMapChanged(long sinceTimestamp) {
		DirectedGraph map = getDependencyMap();
		return map != null && map.getTimestamp() > sinceTimestamp;
	}

	public synchronized DirectedGraph getDependencyMap() {
		Set<List<String>> edges = new LinkedHashSet<List<String>>();
		for (String agent : fStore.getAgentNames()) {
			for (Object data : fStore.getAppMapData(agent, "edges")) {
				if (data instanceof IAppMapEdge) {
					String caller = getLabel(((IAppMapEdge) data).getTailNode());
					String called = getLabel(((IAppMapEdge) data).getHeadNode());
					if (caller != null && called != null) {
						List<String> edge = new ArrayList<String>();
						edge.add(caller);
						edge.add(called);
						edges.add(edge);
					}
				}
			}
		}
		if (edges.isEmpty()) {
			return null;
		}
		if (!edges.equals(fEdges)) {
			fEdges = edges;
			fTimestamp = System.currentTimeMillis();
		}
		DirectedGraph map = new DirectedGraph(fTimestamp);
		for (List<String> edge : edges) {
			map.addEdge(edge.get(0), edge.get(1));
		}
		return map;
	}

	private static String getLabel(IAppMapVertex vertex) {
		if (vertex == null || vertex.getAgentName() == null || vertex.getHostName() == null || vertex.getProcessName() == null
				|| "ENVIRONMENT_IDENTIFIERS_HEAD".equals(vertex.getLabel()) || "ENVIRONMENT_IDENTIFIERS_TAIL".equals(vertex.getLabel())) {
			return null;
		}
		return AgentService.kSuperDomain + "|" + vertex.getHostName() + "|" + vertex.getProcessName() + "|" + vertex.getAgentName() + "|"
				+ vertex.getLabel();
	}
}
