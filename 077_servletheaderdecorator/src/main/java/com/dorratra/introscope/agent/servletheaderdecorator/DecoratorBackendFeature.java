/*
 * Collects the distinct backend host and port pairs reached during a decorated servlet call, for
 * ServletHeaderDecorator to report when the call finishes. As a blame stack feature, onAfterPop
 * runs after each entry is popped. It asks the current thread's default backend feature whether
 * the most recent blame frame touched a backend, and if so adds that host and port. recordBackend
 * does the same check on demand.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature;

import java.util.TreeSet;

/**
 * This feature when present will be awoken each time a blame stack entry is popped
 * during decoration.  This allows us to track back ends called by the decorated servlet.
 *
 */
public class DecoratorBackendFeature implements IBlameStackFeature
{
	/**
	 * Sorted by host, then port, with no duplicates, through TrackedBackendInfo.compareTo. It is
	 * null until the first backend is added and again after tearDown.
	 */
	private TreeSet m_trackedBackends;
	
	
	public void onBeforePush(BlameStackFeatureStackEntry pushedEntry)
	{
	}

	public void onAfterPop(BlameStackFeatureStackEntry popedEntry, BlameStackFeatureStackEntry newTopEntry)
	{
		try {
			IDefaultBackendFeature beFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
	
			if (!beFeature.backendWasTouchedInMostRecentBlameFrame())
				return;
				
			String host = beFeature.getHost();
			int port = beFeature.getPort();
				
			addTrackedBackend(host, port);
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so the thread can still stop. Any other failure is reported
			// and swallowed, so the pop carries on.
			throw td;
		} catch (Throwable t) {
			AgentShim.handleError("Error in decorator backend feature.  Popped entry: " + popedEntry +
						" new top entry: " + newTopEntry, t);
		}
	}
	
	public void reset()
	{
	}
	
	public void tearDown()
	{
		m_trackedBackends = null;
	}
	

	public void setFrontBoundary(String componentItWillResideOn)
	{
	}


	public void setEndBoundary(String componentItWillResideOn)
	{
	}

	void recordBackend()
	{
		IDefaultBackendFeature beFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();

		if (!beFeature.backendWasTouchedInMostRecentBlameFrame())
			return;
			
		String host = beFeature.getHost();
		int port = beFeature.getPort();
			
		addTrackedBackend(host, port);
	}
	
	
	private void addTrackedBackend(String host, int port)
	{
		TrackedBackendInfo elem = new TrackedBackendInfo(host, port);

		if (m_trackedBackends == null) {
			m_trackedBackends = new TreeSet();
		}
	
		m_trackedBackends.add(elem);
	}

	/**
	 * Returns null when no backend has been recorded, so callers must check.
	 */
	TreeSet getTrackedBackends()
	{
		return m_trackedBackends;
	}


}
