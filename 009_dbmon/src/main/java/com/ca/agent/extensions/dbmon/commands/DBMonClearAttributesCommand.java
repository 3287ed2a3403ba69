package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;

/**
 * This class clears the collections which contain the attributes, cluster
 * attributes and attribute query results
 *
 */
public class DBMonClearAttributesCommand implements DBMonCommand {

	@Override
	public boolean execute(DBMonMetricsContext dbContext) {
		// Empties the attribute collections so that values from an earlier collection are not
		// reported again. Always returns true.
		dbContext.getApmAttributes().clear();
		dbContext.getAPMClusterAttributes().clear();
		dbContext.getDbAttributeResultSet().clear();
		return true;
	}
}
