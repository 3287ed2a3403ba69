/*
 * The server's stand-in: the server's (not in this repo) virtual agent of the applications and business services that
 * the agents' application map data name. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.appmap.common.AppMapAndApmDataObjectBuilder;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.id.ESEAgentID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The virtual agent that owns the applications ("By Frontend|APPLICATION") and the business services ("By Business
 * Service|PROCESS|TRANSACTION"): its resources are the owners of the application map edges the agents sent. Its name
 * is the one the console looks for (the console strings' Business_Application_Metric_Virtual_Agent_Name). It owns both
 * the applications and the business services (IFrontendApplicationManager, IBusinessSegmentManager: getOwningAgent,
 * getOwningAgentIntrinsics, answered through {@link PartialService}), and tells the agents of each application.
 */
final class BusinessApplicationAgent {

	static final String kFrontends = "By Frontend";

	static final String kBusinessServices = "By Business Service";

	/** the owner of the agent's edges made where no application or business transaction matched **/
	private static final String kNullOwner = "Null";

	/** the owner of the agent's environment edge (its identifiers, which the server reads from it) **/
	private static final String kEnvironmentOwner = "<ENVIRONMENT_IDENTIFIERS_OWNER>";

	/** an id apart from the connected agents' (1, 2, ...) **/
	private static final long kAgentID = Integer.MAX_VALUE;

	private final AgentDataStore fStore;

	BusinessApplicationAgent(AgentDataStore store) {
		fStore = store;
	}

	AgentName getOwningAgent() throws ConnectionException {
		try {
			return getAgentName();
		} catch (BadlyFormedNameException e) {
			throw new ConnectionException(e);
		}
	}

	ESEAgentIntrinsics getOwningAgentIntrinsics() throws ConnectionException {
		try {
			return getAgentIntrinsics();
		} catch (BadlyFormedNameException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * @return each application that the agents' application map edges name, with the agents that sent them
	 *         (IFrontendApplicationManager.getApplicationAgents)
	 */
	HashMap<String, List<AgentName>> getApplicationAgents() throws ConnectionException {
		HashMap<String, List<AgentName>> applications = new HashMap<String, List<AgentName>>();
		for (String fullAgentName : fStore.getAgentNames()) {
			for (Object data : fStore.getAppMapData(fullAgentName, "edges")) {
				IApmOwner owner;
				try {
					owner = data instanceof IAppMapEdge ? AppMapAndApmDataObjectBuilder.buildEdge((IAppMapEdge) data).getOwner() : null;
				} catch (AppMapAndApmDataObjectBuilder.BadlyFormedObjectException e) {
					continue;
				}
				if (owner != null && OwnerType.APPLICATION.equals(owner.getType())) {
					List<AgentName> agents = applications.computeIfAbsent(owner.getName(), name -> new ArrayList<AgentName>());
					try {
						AgentName agent = AgentService.getAgentName(fullAgentName);
						if (!agents.contains(agent)) {
							agents.add(agent);
						}
					} catch (BadlyFormedNameException e) {
						throw new ConnectionException(e);
					}
				}
			}
		}
		return applications;
	}

	static AgentName getAgentName() throws BadlyFormedNameException {
		String name = ResourceBundle.getBundle("com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleStrings")
				.getString("Business_Application_Metric_Virtual_Agent_Name");
		return AgentName.getAgentName(AgentService.kSuperDomain, "Custom Metric Host (Virtual)", "Custom Metric Process (Virtual)", name);
	}

	static ESEAgentIntrinsics getAgentIntrinsics() throws BadlyFormedNameException {
		return new ESEAgentIntrinsics(new ESEAgentID(kAgentID), getAgentName(), "127.0.0.1", ESEAgentReportingStateEnumeration.kConnectedState,
				false, false, false, false, true, new int[0], false, "");
	}

	/**
	 * @return the virtual agent's resources that the specifier matches
	 */
	static List<IAgentMetricTreeItem> getMatchingItems(AgentDataStore store, IMetricTreeItemSpecifier specifier) {
		List<IAgentMetricTreeItem> matching = new ArrayList<IAgentMetricTreeItem>();
		AgentName agent;
		try {
			agent = getAgentName();
		} catch (BadlyFormedNameException e) {
			return matching;
		}
		if (!specifier.matchesAgentName(agent)) {
			return matching;
		}
		Set<String> paths = new LinkedHashSet<String>();
		for (String fullAgentName : store.getAgentNames()) {
			for (Object data : store.getAppMapData(fullAgentName, "edges")) {
				if (data instanceof IAppMapEdge) {
					IApmOwner owner;
					try {
						// the owner as the model names it ("Business Segment|" off a business transaction component's name)
						owner = AppMapAndApmDataObjectBuilder.buildEdge((IAppMapEdge) data).getOwner();
					} catch (AppMapAndApmDataObjectBuilder.BadlyFormedObjectException e) {
						// an edge the model takes no vertex of
						continue;
					}
					if (owner.getName() == null || kNullOwner.equalsIgnoreCase(owner.getName()) || kEnvironmentOwner.equals(owner.getName())) {
						// no application or business transaction owns it (or the agent's environment edge: no application)
					} else if (OwnerType.APPLICATION.equals(owner.getType())) {
						paths.add(kFrontends + "|" + owner.getName());
					} else if (OwnerType.BIZTRANSACTIONCOMPONENT.equals(owner.getType())) {
						paths.add(kBusinessServices + "|" + owner.getName());
					}
				}
			}
		}
		Set<AgentMetricPrefix> resources = new LinkedHashSet<AgentMetricPrefix>();
		for (String path : paths) {
			try {
				// the path and the paths above it, up to the root (its own parent) or one added before
				for (AgentMetricPrefix prefix = AgentMetricPrefix.getAgentMetricPrefix(path); prefix != null && resources.add(prefix);) {
					prefix = prefix.getParentPrefix();
				}
			} catch (BadlyFormedNameException e) {
				// an owner name that is no resource name
			}
		}
		for (AgentMetricPrefix resource : resources) {
			IAgentMetricTreeItem item = new ESEResourceIntrinsics(agent, resource, ESEResourceReportingStateEnumeration.kExistsState, false,
					true, true);
			if (specifier.matchesItem(item)) {
				matching.add(item);
			}
		}
		return matching;
	}
}
