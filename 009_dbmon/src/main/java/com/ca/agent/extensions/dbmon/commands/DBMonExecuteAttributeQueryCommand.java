package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLAttributeMapping;
import com.google.gson.Gson;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * This class executes the attribute queries and stores each result, keyed by
 * its query, as a list of rows mapping column name to column value
 *
 */
public class DBMonExecuteAttributeQueryCommand implements DBMonCommand {

	private IModuleFeedbackChannel logger;
	private Connection conn;
	private DBMonMetricsContext dbContext;

	/**
	 * runs the sql queries in schema on database
	 * 
	 */
	public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
		this.dbContext = dbContext;
		logger = dbContext.getAgent().IAgent_getModuleFeedback();
		logger.debug(DBMonMetricsContext.DBMON_MODULE, "Connecting to database...");
		try {
			// If the connection fails, no attribute query runs and false is returned.
			conn = dbContext.initializeConnection();
		} catch (Exception exe) {
			this.logger.error(DBMonMetricsContext.DBMON_MODULE, dbContext.printDbConnectionDetails(), exe);
			return false;
		}
		try {
			for (DBMonSQLAttributeMapping sqlAttributeMapping : dbContext.getDbDetailsSchema()
					.getSqlAttributeMappings()) {
				// All queries share one connection. A failing query is logged inside
				// fireAndUpdateAttributes, and the others still run.
				fireAndUpdateAttributes(sqlAttributeMapping);

			}
		} finally {
			// The connection is closed even if an unexpected exception escapes the loop.
			try {
				if (this.conn != null) {
					logger.debug(DBMonMetricsContext.DBMON_MODULE, "Closed Database Connection Successfully...");
					conn.close();
				}
			} catch (Exception exe) {
				this.logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
			}
		}
		return true;
	}

	/**
	 * This function executes the parameter sql queries and populates the
	 * results in a collection.
	 * 
	 * @param sqlAttributeMapping
	 *            schema for a sql query
	 */
	private void fireAndUpdateAttributes(DBMonSQLAttributeMapping sqlAttributeMapping) {
		String query = sqlAttributeMapping.getQuery();
		if (logger.isDebugEnabled()) {
			logger.debug(DBMonMetricsContext.DBMON_MODULE, "Query to be executed is:" + query);
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			DBMonResultSet dbResultSet = new DBMonResultSet();
			createResultSetObject(rs, dbResultSet);
			// Results are keyed by query text, so two mappings with the same query keep only the
			// later result. A failed query adds no entry.
			dbContext.getDbAttributeResultSet().put(query, dbResultSet);
		} catch (Exception exe) {
			this.logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
		} finally {
			// The result set and statement are closed separately, so an error closing one does not
			// skip the other.
			try {
				if (rs != null)
					rs.close();
			} catch (Exception exe) {
				this.logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception exe) {
				this.logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
			}
		}
	}

	/**
	 * Prepares SQL query results into DBMonResultSet data structure. This
	 * function is generic for all queries, is populates all row values in a
	 * collection with <column name, column value> pattern, where key is column
	 * name and values are obtained from the column
	 * 
	 * @param rs
	 *            ResultSet object after the database query execution
	 * @param dbResultSet
	 *            this object represents the SQL query result as a collection
	 * @throws SQLException
	 */
	private void createResultSetObject(ResultSet rs, DBMonResultSet dbResultSet) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int colCount = meta.getColumnCount();
		while (rs.next()) {
			Map<String, String> row = new HashMap<String, String>();
			for (int col = 1; col <= colCount; col++) {
				Object value = rs.getObject(col);
				// SQL NULL columns are left out of the row map rather than stored.
				if (value != null) {
					if (value instanceof Clob) {
						Clob clobVal = (Clob) value;
						// Reads the whole Clob. Clob positions start at 1.
						String strVal = clobVal.getSubString(1, (int) clobVal.length());
						// When column names repeat, the later column overwrites the earlier one in
						// the row.
						row.put(meta.getColumnName(col), strVal);
					} else
						row.put(meta.getColumnName(col), value.toString());
				}
			}
			// Each row is appended in result order. An empty result gives a result set with no
			// rows.
			dbResultSet.addToResultSet(row);
		}
		Gson gson = new Gson();
		if (logger.isDebugEnabled()) {
			logger.debug(DBMonMetricsContext.DBMON_MODULE, "Query output:" + gson.toJson(dbResultSet));
		}
	}
}
