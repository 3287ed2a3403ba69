/*
 * Allows a metric run when none is in progress and the last one ended more than the query interval
 * ago, counted in seconds: 5 means 5000 ms.
 */
package com.ca.agent.extensions.dbmon;

/**
 * Define strategy when to run a metric command
 * 
 */
public class DBMonCurrentStateAndLastRun implements DBMonReRunStrategy {

    @Override
    public boolean shouldRun(DBMonMetricsContext dbContext) {
        return !dbContext.isRunning(DBMonItem.METRIC) && (dbContext.getLastExecutionTime(DBMonItem.METRIC) < (System.currentTimeMillis() - dbContext.getDbInfoSchema().getQueryInterval().intValue() * 1000));
    }
    
}
