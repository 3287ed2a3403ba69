/*
 * Declares a detector that runs as a task, checks for an anomaly, then acts.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

public interface AnomalyDetector extends Runnable {
	public boolean hasNoticedAnomaly();
	public void takeAction();	
}
