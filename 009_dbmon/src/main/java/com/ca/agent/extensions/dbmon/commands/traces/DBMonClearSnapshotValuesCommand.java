/*
 * Empties the context's query-plan results, trace results and snapshot, in that order, and returns
 * true without putting anything new in their place.
 */
package com.ca.agent.extensions.dbmon.commands.traces;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;

public class DBMonClearSnapshotValuesCommand implements DBMonCommand{

    @Override
    public boolean execute(DBMonMetricsContext dbContext) {
        dbContext.getDbQueryPlanResultSet().clear();
        dbContext.getDbTraceResultSet().clear();
        dbContext.getDbMonSnapshot().clear();
        return true;
    }

}
