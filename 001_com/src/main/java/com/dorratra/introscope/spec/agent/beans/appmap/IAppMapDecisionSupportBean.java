package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.util.List;
import java.util.Map;

/**
 * Decides whether application map data is new and reports the agent's environment to the map.
 */
public interface IAppMapDecisionSupportBean
{
	/**
	 * Told whether queued map data was sent.
	 */
	public interface ICallBackOnSent
	{
		/**
		 * @param sent true if the data was sent
		 */
		public void onSent(boolean sent);
	}

	/**
	 * A map element whose uniqueness is checked.
	 */
	public interface IUniqueCandidate
	{
		/**
		 * @param metric a metric name of the element
		 * @return the candidate for the element with that metric
		 */
		public IUniqueCandidate getMetricEnabledCandidateFromCandidate(String metric);
	}

	/**
	 * @param candidate the element with a metric
	 * @return true if the element with that metric is new to the map
	 */
	public boolean evaluateNodeMetricUniquenes(IUniqueCandidate candidate);

	/**
	 * @param force whether to report even if nothing changed
	 */
	public void reportEnvironmentInformation(boolean force);

	/**
	 * @param candidate a dependency (edge) of the map
	 * @return true if the dependency is new to the map (it is then noted as seen)
	 */
	public boolean evaluateDependencyUniqueness(IUniqueCandidate candidate);

	/** Forgets a dependency noted as seen (its report failed). */
	public void revertDependencyUniqueness(IUniqueCandidate candidate);

	/**
	 * @param ownerType "Application" or "BusinessTransactionComponent"
	 * @return the owners the current thread runs in and those of the process calling it
	 */
	public IOwnerRepository getCurrentOwnerList(String ownerType);

	/**
	 * A vertex of the map: the component at the hierarchy level ("MethodClass", "Class"), of the
	 * given agent (null host, process and agent: this agent), owned by the owner.
	 *
	 * @param backend whether the component is a call out of the process (a backend)
	 * @param properties the component's parameters (e.g. "nodeType")
	 */
	public IAppMapStackCollectDataStructure getNode(String host, String process, String agent, String component,
		String ownerName, String hierarchyLevel, boolean backend, Map properties, IAppMapOwner owner);

	/** An edge of the map from the calling vertex (tail) to the called one (head). */
	public IAppMapStackCollectDataStructure getEdge(IAppMapOwner owner, IAppMapStackCollectDataStructure tail,
		IAppMapStackCollectDataStructure head, IAppMapOwner headOwner, IAppMapOwner tailOwner);

	/**
	 * Sends the edges to the server.
	 *
	 * @return true if they were queued for sending; the callback then hears whether they went
	 */
	public boolean reportEdge(ICallBackOnSent callback, List edges);
}
