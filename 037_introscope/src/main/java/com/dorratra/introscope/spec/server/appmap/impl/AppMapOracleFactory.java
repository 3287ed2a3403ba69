/*
 * Hands out one shared oracle that builds app map vertices and edges for the agent's traced
 * components and queues edges to the server. The instance is static, so every factory gives the
 * same oracle, and a factory built with an agent sets that agent on it. The oracle keeps four aged
 * sets, made in initializeAgingStructures and exposed through getters.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;
import com.dorratra.introscope.appmap.agent.BizDef;
import com.dorratra.introscope.appmap.agent.connection.DependencyMapEdgeCommand;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.util.adt.ConcurrentSet;
import com.dorratra.util.adt.IAgedSet;

import java.util.List;
import java.util.Map;

/**
 * Gives the agent's app map oracle (the one instance; an agent given to the factory is set on it).
 * AppMapService loads this factory by name.
 */
public class AppMapOracleFactory implements ITraceSupportFactory {

	/**
	 * Created when the class loads and shared, so each call of getTraceSupportInstance on any
	 * factory yields this same oracle.
	 */
	private static final Oracle kInstance = new Oracle();

	public AppMapOracleFactory() {
	}

	public AppMapOracleFactory(IAgent agent) {
		// The agent goes onto the shared oracle, not onto this factory, so it affects every holder
		// of the oracle.
		kInstance.setAgent(agent);
	}

	public int ITraceSupportFactory_getVersion() {
		return 1;
	}

	public ITraceSupport getTraceSupportInstance() {
		return kInstance;
	}

	/**
	 * The oracle: notes what the map has seen, builds the vertices and edges of the agent's
	 * components and sends the edges to the server (IAppMapAgentService.handleUpdateEdgeData).
	 */
	static final class Oracle extends AppMapOracle {

		private volatile IAgedSet fCrossProcessEdges;
		private volatile IAgedSet fDependencies;
		private volatile IAgedSet fMetrics;
		private volatile IAgedSet fParentChild;

		/**
		 * Each of the four sets is its own ConcurrentSet built on the agent's module feedback. The
		 * fields are volatile, so other threads see the new sets.
		 */
		protected boolean initializeAgingStructures(IAgent agent) {
			fCrossProcessEdges = new ConcurrentSet(agent.IAgent_getModuleFeedback(), false);
			fDependencies = new ConcurrentSet(agent.IAgent_getModuleFeedback(), false);
			fMetrics = new ConcurrentSet(agent.IAgent_getModuleFeedback(), false);
			fParentChild = new ConcurrentSet(agent.IAgent_getModuleFeedback(), false);
			return true;
		}

		protected IAgedSet getCrossProcessEdgeMap() {
			return fCrossProcessEdges;
		}

		protected IAgedSet getNoticedDependenciesMap() {
			return fDependencies;
		}

		protected IAgedSet getNoticedMetrics() {
			return fMetrics;
		}

		protected IAgedSet getNoticedParentChildDependency() {
			return fParentChild;
		}

		public IAppMapStackCollectDataStructure getNode(String host, String process, String agent, String component,
				String ownerName, String hierarchyLevel, boolean backend, Map properties, IAppMapOwner owner) {
			// A host, process or agent left null falls back to this agent's triplet, read as host
			// at index 0, process at 1 and agent at 2. With no agent set, they stay null. For
			// example, agent null and triplet {h, p, a} give agent name a.
			String[] triplet = getAgent() != null ? getAgent().IAgent_getHostProcessAgentTriplet() : null;
			AAppMapVertex vertex = new AAppMapVertex();
			vertex.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.Label, component);
			vertex.setAgentName(agent != null ? agent : triplet != null ? triplet[2] : null);
			vertex.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.HostName,
				host != null ? host : triplet != null ? triplet[0] : null);
			vertex.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.ProcessName,
				process != null ? process : triplet != null ? triplet[1] : null);
			AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel level = AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel
				.valueOf(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.class, hierarchyLevel);
			// Only a non-null level from valueOf is stored, so an unmatched hierarchyLevel leaves
			// the vertex without one.
			if (level != null) {
				vertex.getProperties().put(AAppMapVertex.VertexAppMapProperties.HierarchyLevel, level);
			}
			// a traced component of the application: a logical vertex (the server's model takes no vertex without a level)
			vertex.getProperties().put(AAppMapVertex.VertexAppMapProperties.AbstractionLevel, AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Logical);
			if (owner != null) {
				vertex.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.agentSideOwner, owner);
			}
			// An explicit nodeType property wins over the backend flag. A backend without nodeType
			// is typed Backend; otherwise fType keeps whatever the vertex set.
			Object type = properties != null ? properties.get("nodeType") : null;
			if (type != null) {
				vertex.fType = type.toString();
			} else if (backend) {
				vertex.fType = "Backend";
			}
			return vertex;
		}

		public IAppMapStackCollectDataStructure getEdge(IAppMapOwner owner, IAppMapStackCollectDataStructure tail,
				IAppMapStackCollectDataStructure head, IAppMapOwner headOwner, IAppMapOwner tailOwner) {
			// BizDef owners give a business transaction component edge. Any other owner, null
			// included, gives an application edge.
			IAppMapEdge.IAppMapEdgeOwnerType ownerType = owner instanceof BizDef
				? AAppMapEdge.OutOfTheBoxAppMapOwnerType.BusinessTransactionComponent
				: AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application;
			// The constructor takes the head before the tail, the reverse of this method's
			// parameter order.
			return new AAppMapEdge((IAppMapVertex) head, (IAppMapVertex) tail, owner, ownerType, headOwner, tailOwner);
		}

		public boolean reportEdge(ICallBackOnSent callback, List edges) {
			// Returns false without queueing when shouldNotRun holds or there is no server
			// connection. Otherwise it returns what addToCommandQueue returns.
			if (shouldNotRun()) {
				return false;
			}
			IsengardServerConnectionManager manager = getAgent().IAgent_getIsengardServerConnection();
			if (manager == null) {
				return false;
			}
			return manager.addToCommandQueue(new DependencyMapEdgeCommand(callback, getAgent().IAgent_getModuleFeedback(), edges));
		}
	}
}
