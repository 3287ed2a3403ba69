/*
 * Builds query plan snapshots for every SQL trace mapping whose trace type is "ExplainPlan" (any
 * letter case) and whose source query already has a stored result in the metrics context. execute
 * opens one JDBC connection, then walks the mappings. For each one it pulls query texts, durations
 * and optional plan parameters out of that stored result with JSON paths. It then either parses
 * plan XML from the parameter or runs the mapping's trace queries against the database. Each
 * snapshot goes into the context's query plan result set, keyed by an event resource of query text
 * and duration. The conn, dbContext and logger fields are set by execute and read by every helper,
 * so helpers only work during an execute call.
 */
package com.ca.agent.extensions.dbmon.commands.traces;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonEventResource;
import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonQueryPlanSnapshot;
import com.ca.agent.extensions.dbmon.helper.DBMonJsonPathHelper;
import com.ca.agent.extensions.dbmon.helper.parser.QueryPlanXMLParser;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLTraceMapping;
import com.ca.agent.extensions.dbmon.schema.DBMonTrace;
import com.ca.agent.extensions.dbmon.traces.DBMonQueryPlanParserFactory;
import com.ca.agent.extensions.dbmon.traces.DBMonQueryPlanXMLParserFactory;
import com.google.gson.Gson;
import com.jayway.jsonpath.Configuration;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DBMonExplainPlanQueryCommand implements DBMonCommand {

    private static final String TRACE_TYPE = "ExplainPlan";
    /**
     * Formats the current time from two-digit year down to milliseconds; appended to STMT_PFX it
     * gives the statement id substituted into a pre-query.
     */
    private final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyMMddHHmmssSS");
    private static final String STMT_PFX = "Apm_DBMon_St_";
    private IModuleFeedbackChannel logger;
    private Connection conn;
    private DBMonMetricsContext dbContext;
    private DBMonJsonPathHelper jsonPathHelper = new DBMonJsonPathHelper();

    @Override
    public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
        this.dbContext = dbContext;
        logger = dbContext.getAgent().IAgent_getModuleFeedback();
        logger.debug(DBMonMetricsContext.DBMON_MODULE,"Connecting to database...");
        try {
            // A failed connection is logged with the connection details and returns false before
            // any mapping is looked at.
            conn = dbContext.initializeConnection();
        } catch(Exception exe) {
            logger.error(DBMonMetricsContext.DBMON_MODULE, dbContext.printDbConnectionDetails(),exe);
            return false;
        }
        try {
            List<DBMonSQLTraceMapping> sqlTraceMappings = dbContext.getDbDetailsSchema().getSqlTraceMappings();

            for(DBMonSQLTraceMapping traceMapping : sqlTraceMappings) {
                // The stored-result check runs last, so mappings with another or a null trace type
                // never reach it or its log line.
                if(traceMapping.getTraceType() != null && traceMapping.getTraceType().equalsIgnoreCase(TRACE_TYPE)
                        && hasTraceDbResultToProcess(traceMapping)) {

                    // The three lists are matched by index, and shorter sort or param lists fall
                    // back to defaults. Example: queries [q1, q2], sort ["120"], params [] gives
                    // q1 with duration 120 and q2 with duration 0, both with a null plan
                    // parameter.
                    List<String> resultsQueries = getTraceMetricResult(traceMapping, traceMapping.buildResultPath());
                    List<String> resultSort = getTraceMetricResult(traceMapping, traceMapping.buildSortPath());
                    List<String> resultParams = getTraceMetricResult(traceMapping, traceMapping.buildParamPath());
                    // Decided once per mapping from its first trace config, so all its queries
                    // take the same branch.
                    Boolean planContentParsing = isPlanRequireContentParsing(traceMapping);
                    // Loop direct trace - getting sql queries from source and index is query counter
                    int i = 0;
                    for (String query: resultsQueries) {
                        // A sort value that is not a whole number makes Long.parseLong throw. That
                        // ends execute after the finally block closes the connection.
                        long duration = resultSort.size() > i ? Long.parseLong(resultSort.get(i)) : 0;
                        String planQueryParam = resultParams.size() > i ? resultParams.get(i) : null;
                        if(planContentParsing) {
                            parseAndGenerateQueryPlanSnapshot(new DBMonEventResource(query, duration), traceMapping, planQueryParam);
                        } else {
                            fireAndGenerateQueryPlanSnapshot(new DBMonEventResource(query, duration), traceMapping, planQueryParam);
                        }
                        i++;
                    }
                }
            }
        } finally {
            try{
                // Runs whether the loop finished or threw, so the connection is released on both
                // paths.
                if(conn!=null) conn.close();
            }catch(Exception exe){
                logger.error(DBMonMetricsContext.DBMON_MODULE,"",exe);
            }
        }

        // Per-query failures are logged and swallowed by the helpers, so reaching here means
        // success.
        return true;
    }

    /**
     * The parser is chosen by the schema's database name. The snapshot is stored in finally, so a
     * query whose plan cannot be parsed still gets an entry, holding only the trace metadata.
     */
    private void parseAndGenerateQueryPlanSnapshot(DBMonEventResource dbMonEventResource,
                                                   DBMonSQLTraceMapping traceMapping, String planQueryParam) {
        DBMonQueryPlanSnapshot queryPlanSnapshot = initializeQueryPlanSnapshot(traceMapping);
        try {
            QueryPlanXMLParser planXMLParser = DBMonQueryPlanXMLParserFactory.getPlanXMLParser(dbContext.getDbDetailsSchema().getDatabaseName());
            queryPlanSnapshot.setQueryPlan(planXMLParser.parse(planQueryParam));
        } catch (Exception e) {
            // %20s pads short query text to 20 characters but does not cut long text.
            logger.warn(String.format("Unable to parse query plan for query [ %20s ...]", dbMonEventResource.getQuery()));
        } finally {
            dbContext.getDbQueryPlanResultSet().put(dbMonEventResource, queryPlanSnapshot);
        }
    }

    /**
     * Only the mapping's first trace config supplies path prefix and trace type; get(0) throws if
     * the mapping has no traces.
     */
    private DBMonQueryPlanSnapshot initializeQueryPlanSnapshot(DBMonSQLTraceMapping traceMapping) {
        DBMonQueryPlanSnapshot queryPlanSnapshot = new DBMonQueryPlanSnapshot();
        DBMonTrace dbTrace = traceMapping.getTraces().get(0);
        queryPlanSnapshot.setTraceResourcePathPrefix(dbTrace.getTraceResourcePathPrefix());
        queryPlanSnapshot.setTraceType(dbTrace.getTraceType());
        queryPlanSnapshot.setMetaAttributes(traceMapping.getTraceDetails());
        return queryPlanSnapshot;
    }

    /**
     * True when the first trace config lists at least one plan-parsing entry.
     */
    private Boolean isPlanRequireContentParsing(DBMonSQLTraceMapping traceMapping) {
        DBMonTrace traceConfig = traceMapping.getTraces().get(0);
        return traceConfig.getPlanParsing().size() > 0;
    }

    /**
     * The mapping's source query is the key into the context's trace result set. A missing key
     * means no earlier trace step produced rows for it.
     */
    private boolean hasTraceDbResultToProcess(DBMonSQLTraceMapping traceMapping) {
        if (traceMapping.getQuery() == null || traceMapping.getQuery().isEmpty()) {
            logger.info("No Source Query mentioned for trace of type - " + DBMonExplainPlanQueryCommand.TRACE_TYPE);
            return false;
        } else {
            return dbContext.getDbTraceResultSet().get(traceMapping.getQuery()) != null;
        }
    }

    /**
     * A null metric yields an empty list, so the caller's query loop does nothing. Otherwise the
     * stored result is serialized with Gson and parsed by JsonPath's default provider, so paths
     * must match Gson's JSON shape of DBMonResultSet. This is redone on each of the three calls
     * per mapping.
     */
    private List<String> getTraceMetricResult(DBMonSQLTraceMapping traceMapping, String path) {
        if(traceMapping.getMetric() == null) {
            logger.warn("No Source Query metric details mentioned for trace of type - " + DBMonExplainPlanQueryCommand.TRACE_TYPE);
            return Collections.emptyList();
        }

        DBMonResultSet dbMonResultSet = dbContext.getDbTraceResultSet().get(traceMapping.getQuery());
        Gson gson = new Gson();
        String resultSetStr = gson.toJson(dbMonResultSet);
        Object document = Configuration.defaultConfiguration().jsonProvider().parse(resultSetStr);

        return jsonPathHelper.evaluate(document, path);
    }

    /**
     * Every trace config of the mapping gets its own statement. A non-null result set becomes a
     * snapshot put under the same event resource key, so each config's put targets that one key.
     */
    private void fireAndGenerateQueryPlanSnapshot(DBMonEventResource query, DBMonSQLTraceMapping traceMapping, String planQueryParam)  {
        if(logger.isDebugEnabled())
            logger.debug(DBMonMetricsContext.DBMON_MODULE, "Query to be processed for query plan is:"+ query);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Iterate direct trace configurations to execute pre and query, then process results from query
            for (DBMonTrace dbTrace : traceMapping.getTraces()) {
                try {
                    stmt = conn.createStatement();
                    rs = executeTraceQueries(query.getQuery(), stmt, rs, dbTrace, planQueryParam);
                    DBMonQueryPlanSnapshot queryPlanSnapshot = new DBMonQueryPlanSnapshot();
                    queryPlanSnapshot.setTraceResourcePathPrefix(dbTrace.getTraceResourcePathPrefix());
                    queryPlanSnapshot.setTraceType(dbTrace.getTraceType());
                    queryPlanSnapshot.setMetaAttributes(traceMapping.getTraceDetails());
                    if (rs != null) {
                        parseQueryPlanResultToSnapshot(dbContext.getDbInfoSchema().getDatabaseType(), rs, queryPlanSnapshot);
                        dbContext.getDbQueryPlanResultSet().put(query, queryPlanSnapshot);
                    }
                } catch (SQLException e) {
                    // A SQLException while reading plan rows is logged and the loop moves on to
                    // the next trace config.
                    logger.error(DBMonMetricsContext.DBMON_MODULE, String.format("Error occurred while executing trace queries %s ", e.getMessage()));
                } finally {
                    try{
                        if(stmt!=null) stmt.close();
                    } catch (Exception exe) {
                        logger.error(DBMonMetricsContext.DBMON_MODULE, "Error occurred while closing Statement object", exe);
                    }
                }
            }
        } catch (Exception exe) {
			// Any other exception stops the remaining trace configs for this query.
			logger.error(DBMonMetricsContext.DBMON_MODULE, String.format("Error Processing db trace for [ %s ] - %s ", TRACE_TYPE, exe.getMessage()));
        } finally {
            try{
                if(rs!=null) rs.close();
            }catch(Exception exe){
                logger.error(DBMonMetricsContext.DBMON_MODULE,"",exe);
            }
            try{
                if(stmt!=null) stmt.close();
            }catch(Exception exe){
                logger.error(DBMonMetricsContext.DBMON_MODULE,"",exe);
            }
        }
    }


    /**
     * With a pre-query, a fresh statement id is formatted into it together with the query text and
     * executed, then the main query is formatted with the same id and run, so both refer to one
     * id. Without one, the main query takes the plan parameter when present, else the query text.
     * Failures are logged, and rs is returned as it was passed in.
     */
    private ResultSet executeTraceQueries(String query, Statement stmt, ResultSet rs, DBMonTrace dbTrace, String planQueryParam) {
        try {
            if (dbTrace.getPreQuery() != null && !dbTrace.getPreQuery().isEmpty()) {
                String stmtId = STMT_PFX + FORMATTER.format(new Date());
                stmt.execute(buildPreQuerySQLWithParams(dbTrace.getPreQuery(), stmtId, query));
                rs = stmt.executeQuery(buildQuerySQLWithParams(dbTrace.getQuery(), stmtId));
            } else {
                if (StringUtils.isEmpty(planQueryParam))
                    rs = stmt.executeQuery(buildQuerySQLWithParams(dbTrace.getQuery(), query));
                else
                    rs = stmt.executeQuery(buildQuerySQLWithParams(dbTrace.getQuery(), planQueryParam));
            }
        } catch (SQLException sqe) {
            logger.info(DBMonMetricsContext.DBMON_MODULE, String.format("Explain plain is unavailable for query [ %s ] - %s ", query, sqe.getMessage()));
        } catch (Exception exe) {
            logger.error(DBMonMetricsContext.DBMON_MODULE, String.format("Failed to get Query plan for query [ %s ] - %s ", query, exe.getMessage()));
        }

        return rs;
    }

    /**
     * Each row goes to the parser for the database type. A row that throws SQLException is skipped
     * with a warning, so the stored plan may be shorter than the row count, or empty.
     */
    private void parseQueryPlanResultToSnapshot(String dbType, ResultSet rs, DBMonQueryPlanSnapshot queryPlanSnapshot) throws SQLException {
        List<Object> planSteps = new ArrayList<Object>();
        while (rs.next()) {
            try {
                planSteps.add(DBMonQueryPlanParserFactory.getQueryPlanForDB(dbType, rs));
            } catch (SQLException sqe) {
                logger.warn("Unable to parse query plan " + sqe.getMessage());
            }
        }
        queryPlanSnapshot.setQueryPlan(planSteps);
    }

    /**
     * The first %s in the template takes the statement id and the second the query. Example: "X %s
     * Y %s" with "S1" and "Q" gives "X S1 Y Q".
     */
    public static String buildPreQuerySQLWithParams(String preQuery, String statementId, String query) {
        return String.format(preQuery, statementId, query);
    }

    /**
     * The values are passed as format arguments. Unused ones are ignored, and more specifiers than
     * values makes String.format throw.
     */
    public static String buildQuerySQLWithParams(String query, String... statementId) {
        return String.format(query, statementId);
    }
}
