/*
 * Static helpers for database monitoring. One copies every remaining row of a JDBC result set into
 * a DBMonResultSet as a map of strings. The other two use a trace mapping's custom interval in
 * seconds and its last execution time to decide whether a traced query is due to run again.
 */
package com.ca.agent.extensions.dbmon.helper;

import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLTraceMapping;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DBMonCommonHelper {

	private DBMonCommonHelper() {

	}

	/**
	 * Consumes the cursor from its current position to the end. Null columns are left out of the
	 * row map instead of being stored, and if two columns share a name, the later column's value
	 * wins.
	 */
	public static void createResultSetObject(ResultSet rs, DBMonResultSet dbResultSet) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int colCount = meta.getColumnCount();
		while (rs.next()) {
			Map<String, String> row = new HashMap<>();

			for (int col = 1; col <= colCount; col++) {
				Object value = rs.getObject(col);
				if (null != value) {
					/*
					 * CLOBs are converted to plain strings before being
					 * added to dbResultSet.
					 */
					if (value instanceof Clob) {
						Clob clobVal = ((Clob) value);
						// JDBC CLOB positions start at 1, so this reads the whole content.
						String strVal = clobVal.getSubString(1, (int) clobVal.length());
						row.put(meta.getColumnName(col), strVal);
					} else {
						row.put(meta.getColumnName(col), value.toString());
					}
				}
			}
			dbResultSet.addToResultSet(row);
		}
	}

	public static boolean isCustomeIntervalElapsed(DBMonSQLTraceMapping traceMapping) {
		// With an interval of 60 s and a last run at 1,000,000 ms, a time of 1,060,001 ms gives
		// 1,000,001 > 1,000,000, so the interval has elapsed; at exactly 1,060,000 it has not. The
		// interval must be non-null, which isCustomIntervalEnabled checks.
		return (System.currentTimeMillis() - (traceMapping.getCustomIntervalSec() * 1000)) > traceMapping
				.getLastExecutionTime();
	}

	/**
	 * A null, zero or negative interval counts as disabled.
	 */
	public static boolean isCustomIntervalEnabled(DBMonSQLTraceMapping traceMapping) {
		return (traceMapping.getCustomIntervalSec() != null && traceMapping.getCustomIntervalSec() > 0);
	}

}
