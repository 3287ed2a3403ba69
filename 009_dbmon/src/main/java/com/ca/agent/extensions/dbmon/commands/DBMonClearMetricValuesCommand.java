package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;

/**
 * This class clears the collections which contain the metrics and the
 * metric query results from database
 *
 */
public class DBMonClearMetricValuesCommand implements DBMonCommand {

	@Override
	public boolean execute(DBMonMetricsContext dbContext) {
		// Clears both the reported metrics and the raw query results kept in the context. Always
		// returns true.
		dbContext.getApmMetrics().clear();
		dbContext.getDbResultSet().clear();
		return true;
	}
}
