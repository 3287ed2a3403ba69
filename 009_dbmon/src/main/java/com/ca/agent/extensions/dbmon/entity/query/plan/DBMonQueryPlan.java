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

	/**
	 * The current row's value of a column, null when the result has no such column.
	 */
	protected String getColumn(String column) throws SQLException {
		try {
			rs.findColumn(column);
		} catch (SQLException noSuchColumn) {
			return null;
		}
		return rs.getString(column);
	}
}
