/*
 * Names the monitored item kinds, each bound to its own re-run strategy; shouldRun only delegates,
 * so METRIC.shouldRun applies the seconds-based metric rule.
 */
package com.ca.agent.extensions.dbmon;

/**
 * Monitored items, each with its own re-run strategy
 * 
 */
public enum DBMonItem implements DBMonReRunStrategy {
	
	METRIC(new DBMonCurrentStateAndLastRun()),
	SNAPSHOT(new DBMonTraceReRunStrategy()),
	ATTRIBUTE(new DBMonAttrReRunStrategy());
	
	private DBMonReRunStrategy reRunStrategy;
	
	private DBMonItem(DBMonReRunStrategy reRunStrategy) {
		this.reRunStrategy = reRunStrategy;
	}

	public DBMonReRunStrategy getReRunStrategy() {
		return reRunStrategy;
	}
	
	@Override
	public boolean shouldRun(DBMonMetricsContext dbContext) {
		return getReRunStrategy().shouldRun(dbContext);
	}
}
