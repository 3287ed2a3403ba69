/*
 * Runs the configured SQL trace queries over one fresh connection from the context and stores each
 * query's rows in the context's trace result map, keyed by the query's raw text. Before a run, the
 * query's timestamp placeholder is filled from a per-query cache, SQL Server placeholders from the
 * database info, and user query variables are substituted. After a run, the first row's timestamp
 * column value is cached for the next substitution. Mappings with a positive custom interval run
 * only once that interval, or the larger global trace interval, has passed. execute returns false
 * only when the connection cannot be opened.
 */
package com.ca.agent.extensions.dbmon.commands.traces;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.helper.DBMonCommonHelper;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLTraceMapping;
import com.ca.agent.extensions.dbmon.schema.DBMonTrace;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

public class DBMonExecuteTraceQueryCommand implements DBMonCommand {
    private IModuleFeedbackChannel logger;
    /**
     * Set by execute and used by fireAndUpdateMetric, so it is only meaningful during an execute
     * call.
     */
    private Connection conn;
    private DBMonMetricsContext dbContext;
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Literal token replaced by the formatted cached timestamp through plain text substitution,
     * not a bind parameter.
     */
    public static final String TIMESTAMP_COLUMN_PARAM = ":timestampColumn:";

    @Override
    public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
        this.dbContext = dbContext;
        this.logger = dbContext.getAgent().IAgent_getModuleFeedback();
        logger.debug(DBMonMetricsContext.DBMON_MODULE, "Connecting to database...");
        try {
            this.conn = dbContext.initializeConnection();
        } catch (Exception exe) {
            logger.error(DBMonMetricsContext.DBMON_MODULE, dbContext.printDbConnectionDetails(), exe);
            // No mapping runs when the connection cannot be opened.
            return false;
        }
        try {
            for (DBMonSQLTraceMapping sqlTraceMapping : dbContext.getDbDetailsSchema().getSqlTraceMappings()) {
                if (sqlTraceMapping.getCustomIntervalSec() != null && sqlTraceMapping.getCustomIntervalSec() > 0) {
                    // The effective interval is the larger of the global trace interval and the
                    // custom one, in seconds: global 60 with custom 300 gives 300, and custom 30
                    // gives 60.
                    long executionInterval = dbContext.getDbInfoSchema().getTraceInterval() > sqlTraceMapping.getCustomIntervalSec() ?
                            dbContext.getDbInfoSchema().getTraceInterval() : sqlTraceMapping.getCustomIntervalSec();

                    // Fires once more than the interval has passed since the last recorded run.
                    // The time is recorded after the call even if the query failed, because
                    // fireAndUpdateMetric logs its own errors.
                    if ((System.currentTimeMillis() - (executionInterval * 1000)) > sqlTraceMapping.getLastExecutionTime()) {
                        fireAndUpdateMetric(sqlTraceMapping);
                        sqlTraceMapping.setLastExecutionTime(System.currentTimeMillis());
                    }
                } else {
                    // Without a positive custom interval the mapping runs on every execute call.
                    fireAndUpdateMetric(sqlTraceMapping);
                }
            }

        } finally {
            // The connection is closed here even when an exception from preProcessQuery ends the
            // loop early.
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception exe) {
                logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
            }
        }
        return true;
    }

    /**
     * This method fires the trace query and stores its result set in the context.
     * @param sqlTraceMapping
     */
    private void fireAndUpdateMetric(DBMonSQLTraceMapping sqlTraceMapping) {
        String query = sqlTraceMapping.getQuery();
        //Pre process query. Specifically handle the explain plan, timestamp column variable etc.
        String parameterizedQuery = preProcessQuery(sqlTraceMapping, query);
        long tsBeforeQryExec =System.currentTimeMillis();
        if (logger.isDebugEnabled())
        	logger.debug(DBMonMetricsContext.DBMON_MODULE, "Query to be executed is:" + query);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(parameterizedQuery);
            
            DBMonResultSet dbResultSet = new DBMonResultSet();
            DBMonCommonHelper.createResultSetObject(rs, dbResultSet);
            // Runs before the null check and before storing, so an exception here, such as an
            // unparsable timestamp, reaches the catch and the rows are not stored.
            cacheExecutionTimestamp(sqlTraceMapping, query, dbResultSet);
            if (dbResultSet.getResultSet() != null) {
                // Keyed by the unsubstituted query, so each run replaces the previous entry for
                // the same query text.
                dbContext.getDbTraceResultSet().put(query,dbResultSet);
                if (logger.isDebugEnabled())
                	logger.debug(DBMonMetricsContext.DBMON_MODULE, "Query" +query +"executed in (milli seconds) "
                            + (System.currentTimeMillis() - tsBeforeQryExec));
            }
            else {
                logger.warn(String.format("Query didn't returned any results for query [ %s ]", query));
            }
        } catch (Exception exe) {
            logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
        } finally {
            try {
                // Result set and statement are closed in separate try blocks so that a failure
                // closing one still lets the other close.
                if (rs != null)
                    rs.close();
            } catch (Exception exe) {
                logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception exe) {
                logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
            }
        }
    }

    /**
     * Caches the timestamp column value of the first result row for queries that have a timestamp column.
     * @param sqlTraceMapping
     * @param query
     * @param dbResultSet
     */
    private void cacheExecutionTimestamp(DBMonSQLTraceMapping sqlTraceMapping, String query, DBMonResultSet dbResultSet) {
        // Only the first row is read. The cell must hold a String in the JDBC timestamp escape
        // form yyyy-mm-dd hh:mm:ss[.f...], otherwise the cast or Timestamp.valueOf throws.
        if (sqlTraceMapping.getTimestampColumn() != null && !sqlTraceMapping.getTimestampColumn().isEmpty() && dbResultSet.getResultSet().size() >0) {
            String timeStampString = (String)dbResultSet.getResultSet().get(0).get(sqlTraceMapping.getTimestampColumn());
            dbContext.getTraceQueryExecutionCache().put(query, Timestamp.valueOf(timeStampString).getTime());
        }
        
    }

    /**
     * Replaces the placeholders and query variables in the query.
     * @param sqlTraceMapping
     * @param query
     * @return the query to execute
     */
    private String preProcessQuery(DBMonSQLTraceMapping sqlTraceMapping, String query) {
        String processedQuery = query;
        // Added to get the right time variable
        if (sqlTraceMapping.getTimestampColumn() != null) {
            // Without a cached value the offset is 0, the epoch start, formatted as dd/MM/yyyy
            // HH:mm:ss in the default time zone. This check also admits an empty column name,
            // which is never cached, so such a mapping always gets 0.
            long tsOffset = dbContext.getTraceQueryExecutionCache().get(query) != null ?
                    dbContext.getTraceQueryExecutionCache().get(query) : 0;
            processedQuery = processedQuery.replace(TIMESTAMP_COLUMN_PARAM, DATE_FORMAT.format(new Date(tsOffset)));
        }
        // The database type is matched by substring, and only explain-plan mappings get the
        // execution count.
        if(dbContext.getDbInfoSchema().getDatabaseType().contains("SQL_SERVER_DB") &&
			sqlTraceMapping.getTraceType() !=null && sqlTraceMapping.getTraceType().equalsIgnoreCase("ExplainPlan")){
		    processedQuery = processedQuery.replace("execution_count_placeholder", dbContext.getDbInfoSchema().getExecutionCount());
        }
        
        // The mapping is chosen by the first trace's type, and only when the trace list is
        // non-empty.
        if(dbContext.getDbInfoSchema().getDatabaseType().contains("SQL_SERVER_DB") &&
                !sqlTraceMapping.getTraces().isEmpty() && ((DBMonTrace) sqlTraceMapping.getTraces().get(0)).getTraceType().equalsIgnoreCase("TableScanQueries")){
        	processedQuery = processedQuery.replace("full_table_scan_min_row_count_placeholder", dbContext.getDbInfoSchema().getFullTableScanMinRowCount());
            }

        Map<String, String> queryVariables = sqlTraceMapping.getQueryVariables();
        if (queryVariables != null && queryVariables.size() > 0) {
            // Each variable name is replaced literally, in the map's key order, by its value
            // inserted verbatim; a name that is a substring of another can be consumed by an
            // earlier replacement.
            for (String variable : queryVariables.keySet()) {
                processedQuery = processedQuery.replace(variable, queryVariables.get(variable));
            }
        }
        return processedQuery;
    }
}
