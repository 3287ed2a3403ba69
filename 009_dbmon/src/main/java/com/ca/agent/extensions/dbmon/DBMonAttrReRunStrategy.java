/*
 * Allows an attribute run when none is in progress and the last one ended more than the query
 * interval ago, counted in minutes: 5 means 300000 ms.
 */
package com.ca.agent.extensions.dbmon;

/**
 * Define strategy when to run an attribute command
 * 
 */
public class DBMonAttrReRunStrategy implements DBMonReRunStrategy {

    @Override
    public boolean shouldRun(DBMonMetricsContext dbContext) {
        return !dbContext.isRunning(DBMonItem.ATTRIBUTE) && (dbContext.getLastExecutionTime(DBMonItem.ATTRIBUTE) < (System.currentTimeMillis() - dbContext.getDbInfoSchema().getQueryInterval().intValue() * 1000 * 60));
    }
}
