/*
 * Runs each configured SQL query on a fresh database connection and stores the rows as string maps
 * in the context's result-set map, keyed by the raw query text. execute opens the connection,
 * keeps only the mappings whose group is enabled, throttles those that have a custom interval, and
 * closes the connection in its finally block. fireAndUpdateMetric substitutes placeholders, runs
 * the query and converts the rows. It then records the first row's DB_TIME in the query execution
 * cache, which preProcessQuery puts into :timestampColumn: on the next run. The conn and dbContext
 * fields are set inside execute, so the private helpers depend on being called from it.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLMetricMapping;
import com.google.gson.Gson;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.ca.agent.extensions.dbmon.DBMonMetricsContext.DBMON_MODULE;

public class DBMonExecuteQueryCommand implements DBMonCommand {
	public static final String DB_TIMESTAMP_COLUMN = "DB_TIME";
	public static final String TIMESTAMP_COLUMN_PARAM=":timestampColumn:";
	private IModuleFeedbackChannel logger;
	private Connection conn;
	private DBMonMetricsContext dbContext;
	/**
	 * Renders the cached execution time that replaces :timestampColumn:; the format is shared by
	 * every instance.
	 */
	public static final SimpleDateFormat DATE_FORMAT=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	@Override
	public boolean execute(DBMonMetricsContext dbContext)
			throws DBMonException {
		this.dbContext = dbContext;
		logger=dbContext.getAgent().IAgent_getModuleFeedback();
        logger.debug(DBMON_MODULE,"Connecting to database...");

		try {
            conn = dbContext.initializeConnection();
        }catch (Exception exe) {
            logger.error(DBMON_MODULE,dbContext.printDbConnectionDetails(),exe);
            // A failed connection is only logged; true is still returned, so the caller carries on
            // as if the step succeeded.
            return true;
        }
		try {
			for (DBMonSQLMetricMapping sqlMetricMapping : dbContext.getDbDetailsSchema().getSqlMetricMappings()) {
				String groupsInSchemaFile=sqlMetricMapping.getGroup();
				List<String> groupsFromBundleProperties=dbContext.getDbInfoSchema().getGroups();

				// A mapping runs when it has no group, or when its group is in the configured
				// list; a null list skips every grouped mapping.
				if(groupsInSchemaFile==null || (groupsFromBundleProperties!=null && groupsFromBundleProperties.contains(groupsInSchemaFile))) {
					if(sqlMetricMapping.getCustomIntervalSec()!=null && sqlMetricMapping.getCustomIntervalSec()>0) {
						// The effective interval is the larger of the trace interval and the
						// custom one: trace 60 and custom 300 give 300 s, while trace 600 and
						// custom 300 give 600 s.
						long executionInterval=dbContext.getDbInfoSchema().getTraceInterval()>sqlMetricMapping.getCustomIntervalSec()?dbContext.getDbInfoSchema().getTraceInterval():sqlMetricMapping.getCustomIntervalSec();
						// With a 300 s interval, a mapping last run 250 s ago is skipped and one
						// last run 310 s ago is executed.
						if((System.currentTimeMillis()-executionInterval*1000)>sqlMetricMapping.getLastExecutionTime()) {
							fireAndUpdateMetric(sqlMetricMapping);
							// The time is recorded even if the query failed, because
							// fireAndUpdateMetric catches its own errors.
							sqlMetricMapping.setLastExecutionTime(System.currentTimeMillis());
						}

					}else{
						// Without a positive custom interval, the query runs on every call.
						fireAndUpdateMetric(sqlMetricMapping);
					}

				}
			}
		}finally {
			// Closing in finally releases the connection even when a mapping throws.
			try {
				if (conn != null) {
                    logger.debug(DBMON_MODULE,"Closed Database Connection Successfully...");
                    conn.close();
				}
			} catch (Exception exe) {
				logger.error(DBMON_MODULE,"",exe);
			}
		}
		return true;
	}

	private void fireAndUpdateMetric(DBMonSQLMetricMapping sqlMetricMapping) {
		String query=sqlMetricMapping.getQuery();
		String parameterizedQuery=preProcessQuery(sqlMetricMapping,query);
		if(logger.isDebugEnabled()) {
            logger.debug(DBMON_MODULE,"Query to be executed is:" +query);
		}

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			// Falls back to the raw query text when preprocessing produced null.
			rs=stmt.executeQuery (parameterizedQuery!=null?parameterizedQuery:query);
			DBMonResultSet dbResultSet = new DBMonResultSet();
			createResultSetObject(rs, dbResultSet);
			cacheExecutionTimestamp(sqlMetricMapping, query, dbResultSet);
			// Stored under the unsubstituted query so that the populate commands can match it
			// against mapping queries; on any failure this run stores nothing for the query.
			dbContext.getDbResultSet().put(query, dbResultSet);
		} catch (Exception exe) {
            logger.error(DBMON_MODULE,"",exe);
		}finally {
			try {
				if(rs!=null) {
					rs.close();
				}
			} catch (Exception exe) {
                logger.error(DBMON_MODULE,"",exe);
			}
			try {
				if(stmt!=null) {
					stmt.close();
				}
			} catch (Exception exe) {
                logger.error(DBMON_MODULE,"",exe);
			}
		}
	}

	/**
	 * Acts only when the mapping names a timestamp column and at least one row came back.
	 * Timestamp.valueOf needs the JDBC yyyy-mm-dd hh:mm:ss form, and the epoch millis are cached
	 * under the raw query.
	 */
	private void cacheExecutionTimestamp(DBMonSQLMetricMapping sqlMetricMapping, String query, DBMonResultSet dbResultSet) {
		if(sqlMetricMapping.getTimestampColumn()!=null && !sqlMetricMapping.getTimestampColumn().isEmpty() && dbResultSet.getResultSet().size()>0)
			{
				Map<String,String> timeStampRecord=dbResultSet.getResultSet().get(0);
				String timeStampString=timeStampRecord.get(DBMonExecuteQueryCommand.DB_TIMESTAMP_COLUMN);
				dbContext.getQueryExecutionCache().put(query,Timestamp.valueOf(timeStampString).getTime());
		}
	}

	/**
	 * Substitutes in three passes: the full-table-scan row-count placeholder, then
	 * :timestampColumn: with the cached time (0, i.e. the epoch in the JVM time zone, before the
	 * first caching), then each query variable as a literal replacement in map iteration order.
	 */
	private String preProcessQuery(DBMonSQLMetricMapping sqlMetricMapping, String query) {
		String processedQuery=query;
		if(processedQuery!=null && !processedQuery.isEmpty() && processedQuery.contains("full_table_scan_min_row_count_placeholder")) {
			processedQuery=processedQuery.replace("full_table_scan_min_row_count_placeholder",dbContext.getDbInfoSchema().getFullTableScanMinRowCount());
		}
		if(sqlMetricMapping.getTimestampColumn()!=null) {
			long tsOffset=dbContext.getQueryExecutionCache().get(query)!=null?dbContext.getQueryExecutionCache().get(query):0;
			processedQuery=processedQuery.replace(DBMonExecuteQueryCommand.TIMESTAMP_COLUMN_PARAM,DATE_FORMAT.format(new Date(tsOffset)));
		}
		Map<String, String> queryVariables=sqlMetricMapping.getQueryVariables();
		if(queryVariables!=null && queryVariables.size()>0) {
			for(String variable:queryVariables.keySet()) {
				processedQuery=processedQuery.replace(variable,queryVariables.get(variable));
			}
		}
		return processedQuery;
	}


	/**
	 * Builds one HashMap per row from column name to string value. Null columns are left out
	 * rather than stored, and CLOBs are read in full.
	 */
	private void createResultSetObject(ResultSet rs, DBMonResultSet dbResultSet) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int colCount = meta.getColumnCount();
		while (rs.next()) {
			Map<String, String> row = new HashMap<String, String>();
			for (int col = 1; col <= colCount; col++) {
				Object value = rs.getObject(col);
				if (value != null) {
					if (value instanceof Clob) {
						Clob clobVal = (Clob) value;
				        // CLOB positions are 1-based, so reading from 1 for its full length
				        // returns the whole text.
				        String strVal = clobVal.getSubString(1, (int) clobVal.length());
						row.put(meta.getColumnName(col), strVal);
					}else{
						row.put(meta.getColumnName(col), value.toString());
					}
				}
			}
			dbResultSet.addToResultSet(row);
		}

		Gson gson = new Gson();
		if(logger.isDebugEnabled()) {
            logger.debug(DBMON_MODULE, "Query output:" + gson.toJson(dbResultSet));
		}
	}
}
