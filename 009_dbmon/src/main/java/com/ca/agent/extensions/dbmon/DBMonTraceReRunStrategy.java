/*
 * Treats a trace snapshot as due when none is running for the database and its last execution is
 * more than traceInterval seconds old (e.g. 60 means 60000 ms).
 */
package com.ca.agent.extensions.dbmon;

public class DBMonTraceReRunStrategy implements DBMonReRunStrategy {

    public boolean shouldRun(DBMonMetricsContext dbContext) {
        return !dbContext.isRunning(DBMonItem.SNAPSHOT) && dbContext.getLastExecutionTime(DBMonItem.SNAPSHOT) < (System.currentTimeMillis() - dbContext.getDbInfoSchema().getTraceInterval() * 1000);
    }
}
