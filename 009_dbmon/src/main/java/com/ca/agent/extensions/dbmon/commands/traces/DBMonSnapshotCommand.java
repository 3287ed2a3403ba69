/*
 * Builds snapshot objects from query results already cached in the metrics context and stores them
 * back in that context. execute picks each SQL trace mapping whose trace type is
 * "GenerateSnapshot" (any case) and whose query has a cached result set. generateTraceSnapshots
 * turns every row into an entry of the configured fields, taking path, prefix, type and field list
 * from the mapping's first trace config. With splitting enabled the entries are cut into groups
 * keyed by a path built from chosen fields; otherwise the whole snapshot is stored under the query
 * text. execute assigns the logger and context fields every helper reads, so helpers only work
 * after it runs.
 */
package com.ca.agent.extensions.dbmon.commands.traces;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.entity.query.snapshot.DBMonGenericSnapshot;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLTraceMapping;
import com.ca.agent.extensions.dbmon.schema.DBMonTrace;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBMonSnapshotCommand implements DBMonCommand {
    private static final String TRACE_TYPE = "GenerateSnapshot";

    private IModuleFeedbackChannel logger;
    private DBMonMetricsContext dbContext;
    /**
     * Pattern is day/month/year with a 12-hour clock and an AM/PM marker; one instance is shared
     * by every instance of the command.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "dd/MM/yyyy hh:mm:ss a");


    @Override
    public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
        // Both fields are reassigned on each call, so the helpers always see the context of the
        // latest execute.
        this.dbContext = dbContext;
        logger = dbContext.getAgent().IAgent_getModuleFeedback();
        List<DBMonSQLTraceMapping> sqlTraceMappings = dbContext.getDbDetailsSchema().getSqlTraceMappings();
        for (DBMonSQLTraceMapping traceMapping : sqlTraceMappings) {
            // The null check guards equalsIgnoreCase, and the type test comes first so only
            // snapshot mappings reach hasTraceDbResultToProcess and its log message.
            if (traceMapping.getTraceType() != null && traceMapping.getTraceType().equalsIgnoreCase(TRACE_TYPE) && hasTraceDbResultToProcess(traceMapping))
                generateTraceSnapshots(traceMapping);
        }
        // Returns true whatever was processed; skipped mappings do not change the result.
        return true;
    }

    private void generateTraceSnapshots(DBMonSQLTraceMapping traceMapping) {
        // Not null here, because hasTraceDbResultToProcess has already confirmed a result set for
        // this query.
        DBMonResultSet dbMonResultSet = dbContext.getDbTraceResultSet().get(traceMapping.getQuery());
        DBMonGenericSnapshot dbMonSnapshot = new DBMonGenericSnapshot();
        // Only the first trace config is used; a mapping without traces gets a fresh DBMonTrace
        // instead of null.
        DBMonTrace traceConfig = getTraceConfigAtIndex(traceMapping, 0);
        dbMonSnapshot.setTraceResourcePath(traceConfig.getTraceResourcePath());
        dbMonSnapshot.setTraceResourcePathPrefix(traceConfig.getTraceResourcePathPrefix());
        dbMonSnapshot.setTraceType(traceConfig.getTraceType());
        dbMonSnapshot.setMetaAttributes(traceMapping.getTraceDetails());

        // One entry per row, in the result set's order, which splitSnapshot relies on when
        // grouping.
        for(Map<String,String> entry : dbMonResultSet.getResultSet()) {
            dbMonSnapshot.add(buildSnashotEntry(entry,traceConfig.getSnapshotFields()));
        }
        if(traceConfig.getSplitSnapshot()) {
            splitSnapshot(dbMonSnapshot,dbContext,traceMapping,traceConfig);
        } else {
            // Keyed by the query text, so two snapshot mappings with the same query leave only the
            // later one.
            dbContext.getDbMonSnapshot().put(traceMapping.getQuery(), dbMonSnapshot);
        }
    }

    /**
     * Walks entries in order and starts a new group at every row whose split field equals the
     * configured value, unless the current group is still empty. Example with split value START:
     * rows A(START), B, C(START), D give groups [A, B] and [C, D]; rows before the first START
     * form a group of their own. Each group gets its own path, type, meta attributes and duration.
     */
    private void splitSnapshot(DBMonGenericSnapshot dbMonSnapshot,DBMonMetricsContext dbContext,DBMonSQLTraceMapping traceMapping,DBMonTrace traceConfig) {
        DBMonGenericSnapshot splitSnapshot = new DBMonGenericSnapshot();
        for (Map<String,Object> entry : dbMonSnapshot.getSnapshot()) {
            if(splitSnapshot.getSnapshot() != null && splitSnapshot.getSnapshot().size() > 0 && shouldSplit(entry,traceConfig.getSplitSnapshotFields())) {
                String customResource = buildCustomResourcePath(splitSnapshot,traceConfig.getCustomResourcePath());
                splitSnapshot.setTraceResourcePath(customResource);
                splitSnapshot.setTraceType(traceConfig.getTraceType());
                splitSnapshot.setMetaAttributes(traceMapping.getTraceDetails());
                splitSnapshot.setDuration(retrieveDuration(splitSnapshot,traceMapping));
                // Stored under the built path, so a later group whose key fields have the same
                // values replaces this one.
                dbContext.getDbMonSnapshot().put(customResource,splitSnapshot);
                splitSnapshot = new DBMonGenericSnapshot();

            }
            splitSnapshot.add(entry);
        }
        // Stores the last group, which no later matching row closes.
        if(splitSnapshot.getSnapshot() != null && splitSnapshot.getSnapshot().size() > 0) {
            String customResource = buildCustomResourcePath(splitSnapshot,traceConfig.getCustomResourcePath());
            splitSnapshot.setTraceResourcePath(customResource);
            splitSnapshot.setTraceType(traceConfig.getTraceType());
            splitSnapshot.setMetaAttributes(traceMapping.getTraceDetails());
            splitSnapshot.setDuration(retrieveDuration(splitSnapshot,traceMapping));
            dbContext.getDbMonSnapshot().put(customResource, splitSnapshot);
        }

    }

    /**
     * Joins "field:value " for each configured field, read from the group's first entry: fields
     * SQL_ID and SID with values 42 and 7 give "SQL_ID:42 SID:7 ", trailing space included. An
     * empty field list gives "". Entry keys are upper-cased by buildSnashotEntry, so the names
     * here have to be upper case to find a value.
     */
    private String buildCustomResourcePath(DBMonGenericSnapshot dbMonSnapshot, List<String> customResourcePath) {
        String customPath = "";
        Map<String,Object> topEntry = dbMonSnapshot.getSnapshot().get(0);
        for (String field : customResourcePath) {
            customPath = customPath + field + ":" + topEntry.get(field).toString() + " ";
        }
        return customPath;
    }

    /**
     * Only the first key of the map's key set is tested, comparing string forms; any exception,
     * such as a null or empty map or a field missing from the entry, counts as no split.
     */
    private boolean shouldSplit(Map<String, Object> entry, Map<String,Object> splitSnapshotFields) {
        try {
            List<String> fields = new ArrayList(splitSnapshotFields.keySet());
            String splitField = fields.get(0);
            return entry.get(splitField).toString().equals(splitSnapshotFields.get(splitField).toString()) ;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Reads the sort field of the group's first entry as a whole number: "1500" gives 1500, while
     * "12.5" or a missing field is logged at trace level and leaves 0.
     */
    private long retrieveDuration(DBMonGenericSnapshot splitSnapshot, DBMonSQLTraceMapping traceMapping) {
        long duration = 0;
        if (traceMapping.getSortField() != null && !traceMapping.getSortField().isEmpty()) {
            try {
                duration = Long.valueOf(splitSnapshot.getSnapshot().get(0).get(traceMapping.getSortField()).toString());
            } catch (Exception e) {
                logger.trace("Invalid sortField mapped or invalid number for sortField : " + traceMapping.getSortField());
            }
        }
        return duration;
    }

    /**
     * Copies the configured fields in their configured order, since LinkedHashMap keeps insertion
     * order, and leaves out fields whose column is absent or null. The database kind comes from
     * the schema's database name.
     */
    private Map<String, Object> buildSnashotEntry(Map<String, String> dbMonResultSet, List<String> snapshotFields) {
        Map<String,Object> entry = new LinkedHashMap<>();
        boolean isSQLServerDB = dbContext.getDbDetailsSchema().getDatabaseName().equalsIgnoreCase("SQL_SERVER_DB");
        boolean isOracleDB = dbContext.getDbDetailsSchema().getDatabaseName().equalsIgnoreCase("ORACLE_DB");
        boolean isOracleRACDB = dbContext.getDbDetailsSchema().getDatabaseName().equalsIgnoreCase("ORACLE_RAC_DB");

        for(String key : snapshotFields) {
           // Upper-cased before lookup, so only columns stored under upper-case names are found.
           String snapShotField = key.toUpperCase();
           if(dbMonResultSet.get(snapShotField) != null) {
               if(dbMonResultSet.get(snapShotField) != null) {
                   // For these databases the TIMESTAMP column is replaced by the current local time
                   if ((isSQLServerDB || isOracleDB || isOracleRACDB) && snapShotField.equalsIgnoreCase("TIMESTAMP")) {
                       entry.put(snapShotField, DATE_FORMAT.format(System.currentTimeMillis()));
                   } else if((isOracleDB || isOracleRACDB) && snapShotField.equalsIgnoreCase("SQL_FULLTEXT")) {
                       // Oracle full SQL text is stored under RESOURCE instead, so the entry has
                       // no SQL_FULLTEXT key.
                       entry.put("RESOURCE", dbMonResultSet.get(snapShotField));
                   } else
                   {
                       entry.put(snapShotField, dbMonResultSet.get(snapShotField));
                   }
               }
           }
        }
        return entry;
    }

    /**
     * Never returns null: a null or too short trace list yields a new DBMonTrace.
     */
    private DBMonTrace getTraceConfigAtIndex(DBMonSQLTraceMapping traceMapping , int index) {
        if(traceMapping.getTraces() != null && traceMapping.getTraces().size() > index) {
            return traceMapping.getTraces().get(index);
        }
    	return new DBMonTrace();
    }

    /**
     * False, with an info log, when the mapping names no query; otherwise true only if the context
     * holds a result set for that query text.
     */
    private boolean hasTraceDbResultToProcess(DBMonSQLTraceMapping traceMapping) {
        if(traceMapping.getQuery() == null || traceMapping.getQuery().isEmpty()) {
            logger.info("No Source Query mentioned for trace of type - " + TRACE_TYPE);
            return false;
        } else return (dbContext.getDbTraceResultSet().get(traceMapping.getQuery()) != null);
    }

}
