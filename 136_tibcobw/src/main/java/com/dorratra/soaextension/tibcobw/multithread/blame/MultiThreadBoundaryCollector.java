/*
 * Keeps one process-wide concurrent map from each job's correlation id to its front end component,
 * reached through getCollector, so any thread of a job can look up the front end another thread
 * recorded.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The front end component of each running BusinessWorks job, by correlation id, shared by the
 * threads the job runs on.
 */
public class MultiThreadBoundaryCollector
{
	private static final MultiThreadBoundaryCollector sCollector = new MultiThreadBoundaryCollector();

	private final Map<String, String> fFrontends = new ConcurrentHashMap<String, String>();

	public static MultiThreadBoundaryCollector getCollector()
	{
		return sCollector;
	}

	public void addFrontend(String correlationID, String frontendComponent)
	{
		// Nulls are skipped because the concurrent map rejects them; a later add for the same id
		// replaces the earlier front end.
		if (correlationID != null && frontendComponent != null)
		{
			fFrontends.put(correlationID, frontendComponent);
		}
	}

	public boolean isFrontendAvailable(String correlationID)
	{
		return correlationID != null && fFrontends.containsKey(correlationID);
	}

	public String getFrontend(String correlationID)
	{
		return correlationID == null ? null : fFrontends.get(correlationID);
	}

	public void removeFrontend(String correlationID)
	{
		if (correlationID != null)
		{
			fFrontends.remove(correlationID);
		}
	}
}
