/*
 * Converts between thornhill items and flat property maps, so that a type viewer can record which
 * item it shows and find it again later. getThornhillItemMap writes the item type plus one
 * identifying string, and for metrics also the metric type. getItemDescription reads that string
 * back by type, and getThornhillItem resolves it through the agent and domain managers.
 * applyAgentLens re-resolves an existing item against the agents matched by a specifier. All
 * methods are static and the class holds no state.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEResourceNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricPathItemType;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.workstation.properties.Messages;

import java.util.HashMap;
import java.util.Map;

public class TypeViewerFigureAdaptorUtils {

	/**
	 * Keys for inserting the thornhill item type and class name in the property map.
	 */
	public static final String kThornhillItemType = "ThornhillItemType";

	public static final String kTypeViewerClassName = "TypeViewerClassName";

	/**
	 * Keys for storing the thornhill item descriptions in the property map
	 */
	private static final String kProcessURL = "ProcessURL";
	/**
	 * Written and read only by the branches that cast to ThornhillDomain.
	 */
	private static final String kDomainName = "DomainName";
	public static final String kFullPathURL = "FullPathURL";
	private static final String kFullAttributeURL = "kFullAttributeURL";
	/**
	 * Stored beside the metric URL because getThornhillItem needs both values to rebuild the
	 * Metric.
	 */
	private static final String kMetricType = "MetricType";

	/**
	 * Builds the property map that identifies the given thornhill item.
	 * For metrics, the full attribute url and the metric type are stored
	 * so the metric can be recreated from them.
	 */
	public static Map getThornhillItemMap(IThornhillItem item)
			throws IllegalArgumentException {
		Map map = new HashMap();
		// The type goes in first, so every branch starts with it; the default branch may overwrite
		// it.
		map.put(kThornhillItemType, new Integer(item.getItemType()));

		switch (item.getItemType()) {
			// This branch and the process and host branches all store a process URL under
			// kProcessURL, so the maps they produce differ only in the stored type.
			case 512 : {

				ThornhillAgent agentItem = (ThornhillAgent) item;
				map.put(kProcessURL, agentItem.getAgentName()
						.getProcessURL());

				break;
			}
			case 8388608 : {
				ThornhillDomain domainItem = (ThornhillDomain) item;
				map.put(kDomainName, domainItem.getCurrentESEDomainDescriptor()
						.getName());
				break;
			}
			case 8192 : {
				ThornhillProcess processItem = (ThornhillProcess) item;
				map.put(kProcessURL, processItem.getOwningThornhillAgent()
						.getAgentName().getProcessURL());
				break;
			}
			case 4096 : {
				ThornhillHost hostItem = (ThornhillHost) item;
				map.put(kProcessURL, hostItem.getOwningThornhillAgent()
						.getAgentName().getProcessURL());
				break;
			}
			// A metric path is identified by the full path URL of its metric prefix.
			case 1024 : {
				ThornhillMetricPath tmpItem = ((ThornhillMetricPath) item);
				map.put(kFullPathURL, tmpItem.getMetricPrefix()
						.getFullPathURL());
				break;
			}
			// A metric needs two entries, the metric URL and the agent metric's attribute type,
			// and getThornhillItem reads both of them back.
			case 4 : {
				ThornhillMetric tmpMetric = ((ThornhillMetric) item);
				map.put(kFullAttributeURL, tmpMetric
						.getMetric().getMetricUrl());
				map.put(kMetricType, new Integer(tmpMetric.getAgentMetric()
						.getAttributeType()));
				break;
			}
			default : {
				// Types with no numeric case are checked by their ItemType object. Business and
				// application metric paths are stored with type 1024, so on lookup a business
				// metric path resolves through the 1024 branch like any other metric path.
				if (item.getType() == BusinessMetricPathItemType.kBusinessMetricPathItemType
						|| item.getType() == ApplicationMetricPathItemType.kApplicationMetricPathItemType) {

					//put MetricPath type item
					map.put(kThornhillItemType, new Integer(1024));
					ThornhillMetricPath tmpItem = ((ThornhillMetricPath) item);
					map.put(kFullPathURL, tmpItem.getMetricPrefix()
							.getFullPathURL());
				} else {
					throw new IllegalArgumentException(Messages.getString("TypeViewerFigureAdaptor.UnknownTypeException_Log", item.getType()));
				}
			}
		}
		return map;
	}

	/**
	 * Precondition: props holds an Integer under kThornhillItemType; if the key is missing,
	 * intValue on null throws NullPointerException.
	 */
	public static int getItemType(Map props) {
		return ((Integer) props.get(kThornhillItemType)).intValue();
	}

	/**
	 * An unknown type returns an empty string, while a known type whose key is absent returns
	 * null.
	 */
	public static String getItemDescription(Map props) {
		int itemType = getItemType(props);

		switch (itemType) {
			case 512 : {
				return (String) props.get(kProcessURL);
			}
			case 8388608 : {
				return (String) props.get(kDomainName);
			}
			case 8192 : {
				return (String) props.get(kProcessURL);
			}
			case 4096 : {
				return (String) props.get(kProcessURL);
			}
			case 1024 : {
				return (String) props.get(kFullPathURL);
			}
			case 4 : {
				return (String) props.get(kFullAttributeURL);
			}
		}
		return "";
	}

	/**
	 * This method accept the property map of the item and creates/finds a
	 * thornhill item for that map.
	 */
	public static IThornhillItem getThornhillItem(IUserInterfaceServices uiServices,
			Map map) throws BadlyFormedNameException,
			ConstructNotFoundException, IllegalArgumentException,
			ESEResourceNotFoundException, MetricNotFoundException {
		int itemType = getItemType(map);
		String itemDescription = getItemDescription(map);
		// Only an absent key gives null here; an unknown type's empty string passes this check and
		// reaches the default branch, which throws.
		if (itemDescription == null) {
			return null;
		}

		//find appropriate item and return
		switch (itemType) {
			case 512 : {
				AgentName agentName = AgentName
						.getAgentName(itemDescription);
				return uiServices.getAllManagersHandle()
						.getAgentManager().findAgent(agentName);
			}
			case 8388608 : {
				return uiServices.getAllManagersHandle()
						.getDomainManager().findDomain(itemDescription);
			}
			// Process and host items are not looked up; a new object is built on each call around
			// the found agent, using the host and process parts of that agent's own name.
			case 8192 : {
				AgentName agentName = AgentName
						.getAgentName(itemDescription);
				ThornhillAgent agent = uiServices.getAllManagersHandle()
						.getAgentManager().findAgent(agentName);
				ThornhillHost host = new ThornhillHost(agent, agent
						.getAgentName().getHost());
				return new ThornhillProcess(agent, host, agent
						.getAgentName().getProcess());
			}
			case 4096 : {
				AgentName agentName = AgentName
						.getAgentName(itemDescription);
				ThornhillAgent agent = uiServices.getAllManagersHandle()
						.getAgentManager().findAgent(agentName);
				return new ThornhillHost(agent, agent.getAgentName()
						.getHost());
			}
			// The agent name inside the prefix selects the agent, and the agent-relative prefix
			// selects the path within that agent.
			case 1024 : {
				MetricPrefix metricPrefix = MetricPrefix
						.getMetricPrefix(itemDescription);
				ThornhillAgent agent = uiServices.getAllManagersHandle()
						.getAgentManager().findAgent(
								metricPrefix.getAgentName());
				return agent.findThornhillMetricPathFromAgentMetricPrefix(metricPrefix
						.getAgentMetricPrefix());
			}
			case 4 : {
				// A map that has a metric URL but no metric type throws NullPointerException here.
				int metricType = ((Integer) map.get(kMetricType)).intValue();
				Metric attrMetric = Metric.getMetric(itemDescription,
						metricType);
				ThornhillAgent agent = uiServices.getAllManagersHandle()
						.getAgentManager().findAgent(
								attrMetric.getAgentName());
				return agent
						.findThornhillMetricFromPartalMetric(attrMetric
								.getAgentMetric());
			}
			default : {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Re-targets an item at the agents matched by agentSpec; zero matches always throw. Agent and
	 * domain items need exactly one match and return that agent itself. Metric path and metric
	 * items also need exactly one match, then look up the same agent-relative prefix or metric in
	 * that agent.
	 */
	public static IThornhillItem applyAgentLens(IUserInterfaceServices uiServices,
			IThornhillItem thornhillItem, IAgentNameSpecifierIgnoringDomain agentSpec)
			throws IllegalArgumentException, MetricPathNotFoundException,
			MetricNotFoundException {
		ItemType itemType = thornhillItem.getType();

		ThornhillAgent[] matchingAgents = uiServices.getAllManagersHandle()
				.getAgentManager().lookupAgent(agentSpec);

		if (matchingAgents.length == 0) {
			throw new IllegalArgumentException(Messages.getString("TypeViewerFigureAdaptor.AgentLensMatchingError_Log"));
		}

		if (itemType instanceof AgentItemType) {

			if (matchingAgents.length == 1) {
				return matchingAgents[0];
			} else {
				throw new IllegalArgumentException(Messages.getString("TypeViewerFigureAdaptor.AgentLensApplyError_Log"));
			}
		} else if (itemType instanceof DomainItemType) {
			if (matchingAgents.length == 1) {
				return matchingAgents[0];
			} else {
				throw new IllegalArgumentException(Messages.getString("TypeViewerFigureAdaptor.AgentLensApplyError_Log"));
			}

		} else if (itemType instanceof MetricPathItemType) {
			// Zero matches were already rejected, so past this check the array holds exactly one
			// agent and index 0 exists.
			if (matchingAgents.length > 1) {
				throw new IllegalArgumentException(Messages.getString("TypeViewerFigureAdaptor.AgentLensApplyError_Log"));
			}

			ThornhillMetricPath tmpItem = (ThornhillMetricPath) thornhillItem;
			return matchingAgents[0]
					.findThornhillMetricPathFromAgentMetricPrefix(tmpItem
							.getAgentMetricPrefix());

		} else if (itemType instanceof MetricItemType) {
			if (matchingAgents.length > 1) {
				throw new IllegalArgumentException(Messages.getString("TypeViewerFigureAdaptor.AgentLensApplyError_Log"));
			}

			ThornhillMetric thornhillMetricItem = (ThornhillMetric) thornhillItem;

			return matchingAgents[0]
					.findThornhillMetricFromPartalMetric(thornhillMetricItem
							.getAgentMetric());

		} else {
			// Any item type outside the four handled kinds throws with no message.
			throw new IllegalArgumentException();
		}
	}
}
