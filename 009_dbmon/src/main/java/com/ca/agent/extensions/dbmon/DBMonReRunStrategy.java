package com.ca.agent.extensions.dbmon;

/**
 * Define strategy when to run a command
 * 
 */
public interface DBMonReRunStrategy {
	
	/**
	 * Implementations read the run flag and last execution time for their item from the context.
	 */
	public boolean shouldRun(DBMonMetricsContext dbContext);

}
