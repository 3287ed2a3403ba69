package com.ca.agent.extensions.dbmon.entity.query.plan;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Each constructor sets only one source and leaves the other null. Subclasses map from whichever
 * one they were built with.
 */
public abstract class DBMonQueryPlan {
	protected transient ResultSet rs;
	protected transient Map<String, Object> resultMap;

	DBMonQueryPlan(ResultSet rs) {
		this.rs = rs;
	}

	DBMonQueryPlan(Map<String, Object> resultMap) {
		this.resultMap = resultMap;
	}

	public abstract DBMonQueryPlan mapResultToPlan() throws SQLException;
}
