package com.ca.agent.extensions.dbmon;

/**
 * {@link DBMonCommand} interface defining execute method with parameter {@link DBMonMetricsContext}
 * 
 */
public interface DBMonCommand {
	
	/**
	 * Execute the command which will modify the {@link DBMonMetricsContext} passed
	 * 
	 * @param dbContext
	 * @return true - to continue further processing, false - means to stop further processing
	 * @throws DBMonException
	 */
    public boolean execute(DBMonMetricsContext dbContext) throws DBMonException;
    
}
