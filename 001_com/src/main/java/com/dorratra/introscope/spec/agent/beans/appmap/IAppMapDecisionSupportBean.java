package com.dorratra.introscope.spec.agent.beans.appmap;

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
}
