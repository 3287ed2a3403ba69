/*
 * Turns the snapshots collected in the metrics context into transaction-trace events and queues
 * them on the agent. Query plan snapshots go first, ordered by the DBMonEventResource comparator.
 * Each becomes a parent event named by its query text with its duration, with child components
 * carrying plan steps as JSON in batches of 10. Generic snapshots follow the same way in batches
 * of 5. Every parent is tagged with trace type "DBT" and an identifier built from database type,
 * host, port and instance. When the server connection says data should not be sent, nothing is
 * queued.
 */
package com.ca.agent.extensions.dbmon.commands.traces;

import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonEventResource;
import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonQueryPlanSnapshot;
import com.ca.agent.extensions.dbmon.entity.query.snapshot.DBMonGenericSnapshot;
import com.ca.agent.extensions.dbmon.schema.DBMonInfoSchema;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DBMonPushTraceSnapshotToEMCommand implements DBMonCommand {
    public static final String EXPLAIN_PLAN_TYPE = "Explain Plan";
    public static final String TT_QP = "QP";
    public static final String SNAPSHOT_DATA_TYPE = "Snapshot";
    public static final String TT_GSP = "GSP";
    public static final String TT_DB = "DBT";
    /**
     * Number of generic snapshot rows per child component.
     */
    public static final int BATCH_SIZE = 5;
    /**
     * Number of plan steps per child component.
     */
    public static final int QP_BATCH_SIZE = 10;
    public static final String URL_PREFIX = "Apps|DBMon|URLs|";
    private IModuleFeedbackChannel logger;
    private DBMonMetricsContext dbContext;
    private IAgent fAgent;

    @Override
    public boolean execute(DBMonMetricsContext dbContext) {
        this.dbContext  = dbContext;
        fAgent = dbContext.getAgent();
        logger = dbContext.getAgent().IAgent_getModuleFeedback();
        // Returns true here too, so skipping the send is not reported as a command failure.
        if(!dbContext.getAgent().IAgent_getIsengardServerConnection().shouldSendData()){
            logger.warn("EM Down/Unavailable Not sending DB Events");
            return true;
        }
        if(hasQueryPlanTraces()) sendQueryPlanSnapshotToEM();
        if (hasGenericSnapshots()) sendGenericSnapshotToEM();
        return true;
    }

    private boolean hasGenericSnapshots() {
        return dbContext.getDbMonSnapshot() != null && dbContext.getDbMonSnapshot().size() > 0;
    }

    private boolean hasQueryPlanTraces() {
        return dbContext.getDbQueryPlanResultSet() != null && dbContext.getDbQueryPlanResultSet().size() > 0;
    }

    private void sendQueryPlanSnapshotToEM() {
        Map<DBMonEventResource, DBMonQueryPlanSnapshot> dbQueryPlanResultSet = dbContext.getDbQueryPlanResultSet();
        String connectUrl = getConnectionString(dbContext.getDbInfoSchema());
        if(dbQueryPlanResultSet != null) {
            List<DBMonEventResource> keys = new ArrayList<>(dbQueryPlanResultSet.keySet()); // Putting keys (composite of sql with duration info) in list for sorting.
            // A new DBMonEventResource serves as the Comparator, so its compare method decides the
            // send order.
            Collections.sort(keys, new DBMonEventResource());
            for (DBMonEventResource key : keys) {
                DBMonQueryPlanSnapshot dbMonQueryPlanSnapshot = dbQueryPlanResultSet.get(key);
                if(dbMonQueryPlanSnapshot != null) {
                    try {
                        // A failure on one query is logged and the remaining keys are still sent.
                        queueSlowQueryEvent(key, connectUrl, dbMonQueryPlanSnapshot.getTraceType(), SNAPSHOT_DATA_TYPE, dbMonQueryPlanSnapshot.getQueryPlan(), dbMonQueryPlanSnapshot.getMetaAttributes());
                    } catch (Exception e) {
                        logger.warn(String.format("Unable to Generate DBTransaction Trace for query [ %20s ...]", key.getQuery()), e);
                    }
                }
            }
        }
    }

    private void sendGenericSnapshotToEM() {
        Map<String, DBMonGenericSnapshot> dbMonSnapshots = dbContext.getDbMonSnapshot();
        String connectUrl = getConnectionString(dbContext.getDbInfoSchema());
        if(dbMonSnapshots != null) {
            for(Map.Entry<String, DBMonGenericSnapshot> entry : dbMonSnapshots.entrySet()) {
                DBMonGenericSnapshot dbMonSnapshot = dbMonSnapshots.get(entry.getKey());
                if(dbMonSnapshot != null) {
                    // The snapshot's trace resource path and duration stand in for query text and
                    // duration in the event name.
                    queueTraceEvent(new DBMonEventResource(dbMonSnapshot.getTraceResourcePath(), dbMonSnapshot.getDuration()), connectUrl, dbMonSnapshot.getTraceType(), SNAPSHOT_DATA_TYPE, dbMonSnapshot.getSnapshot(), dbMonSnapshot.getMetaAttributes());
                }
            }
        }
    }

    /**
     * Null or empty plan steps queue nothing. Each attribute value is converted with toString, so
     * a null value throws, and the whole event is logged and dropped. This Gson drops null fields,
     * and each child also carries the URL.
     */
    private void queueSlowQueryEvent(DBMonEventResource resourcePath, String url, String traceType, String eventDataType, List<Object> events, Map<String, Object> attributes){
        try{
            if(events==null || events.size()==0 ) return;
            TransactionComponentData dbEvent = TransactionComponentData.createMilliSecTransactionComponentData(resourcePath.getQuery(),System.currentTimeMillis(),resourcePath.getDuration());
            dbEvent.setParameterValue("Trace Type", TT_DB);
            dbEvent.setParameterValue("URL", URL_PREFIX + url);
            dbEvent.setParameterValue("APMIA.dbMonitor.dbIdentifier", url);
            dbEvent.setParameterValue("DBTraceType", traceType);
            if (attributes != null) {
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    dbEvent.setParameterValue(entry.getKey(), entry.getValue().toString());
                }
            }
            Gson gson = new GsonBuilder().create();
            List<Object> listOfMaps = events;
            int batches = computeBatchCount(listOfMaps.size(), QP_BATCH_SIZE);
            TransactionComponentData [] snapshotComponents = new TransactionComponentData[batches];
            // Children are filled from the last slot backwards. Example: 23 steps gives 3 batches,
            // and slot 2 gets steps 0-9, slot 1 gets 10-19, slot 0 gets 20-22.
            for(int i = 0, j = batches-1 ; i < listOfMaps.size() ; j--){
                int nextInc = Math.min(listOfMaps.size()-i, QP_BATCH_SIZE);
                List<Object> snapshot = listOfMaps.subList(i, i+nextInc);
                snapshotComponents[j] = TransactionComponentData.createMilliSecTransactionComponentData(resourcePath.getQuery(), System.currentTimeMillis(), 0);
                snapshotComponents[j].setParameterValue(eventDataType,gson.toJson(snapshot));
                snapshotComponents[j].setParameterValue("URL", URL_PREFIX + url);
                i += nextInc;
            }
            dbEvent.setSubNodes(snapshotComponents);
            fAgent.IAgent_queueEvent(dbEvent);
        }
        catch(Exception e){
            logger.warn("Unable to Create DB Trace ",e);
        }
    }

    private void queueTraceEvent(DBMonEventResource resourcePath, String url, String traceType, String eventDataType, List<Map<String, Object>> events, Map<String, Object> attributes){
        try{
            if(events==null || events.size()==0 ) return;
            TransactionComponentData dbEvent = TransactionComponentData.createMilliSecTransactionComponentData(resourcePath.getQuery(),System.currentTimeMillis(),resourcePath.getDuration());
            dbEvent.setParameterValue("Trace Type", TT_DB);
            dbEvent.setParameterValue("URL", URL_PREFIX + url);
            dbEvent.setParameterValue("APMIA.dbMonitor.dbIdentifier", url);
            dbEvent.setParameterValue("DBTraceType", traceType);
            if(attributes != null) {
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    dbEvent.setParameterValue(entry.getKey(), entry.getValue().toString());
                }
            }
            // serializeNulls keeps null map values as JSON null in the snapshot text, unlike the
            // query plan path.
            Gson gson = new GsonBuilder().serializeNulls().create();
            List<Map<String, Object>> listOfMaps = events;
            int batches = computeBatchCount(listOfMaps.size(), BATCH_SIZE);
            TransactionComponentData [] snapshotComponents = new TransactionComponentData[batches];
            // Same backward fill as the plan loop, in groups of BATCH_SIZE.
            for(int i = 0, j = batches-1 ; i < listOfMaps.size() ; j--){
                int nextInc = Math.min(listOfMaps.size()-i, BATCH_SIZE);
                List<Map<String, Object>> snapshot = listOfMaps.subList(i, i+nextInc);
                snapshotComponents[j] = TransactionComponentData.createMilliSecTransactionComponentData(resourcePath.getQuery(), System.currentTimeMillis(), 0);
                snapshotComponents[j].setParameterValue(eventDataType,gson.toJson(snapshot));
                i += nextInc;
            }
            dbEvent.setSubNodes(snapshotComponents);
            fAgent.IAgent_queueEvent(dbEvent);
        }
        catch(Exception e){
            logger.warn("Unable to Create DB Trace ",e);
        }
    }

    /**
     * Ceiling division with a floor of 1. Example: size 11 with batch 5 gives 2 full batches plus
     * 1 = 3; size 10 gives 2; size 5 or less gives 1.
     */
    private int computeBatchCount(int size, int batchSize) {
        int lastBatchSize = (size % batchSize == 0) ? 0 : 1;
        return size > batchSize ? (size / batchSize) + lastBatchSize : 1;
    }

    /**
     * Wraps a single JSON payload in a parent marked "Normal" with one child carrying the given
     * trace type. Both have zero duration.
     */
    private void queueTraceEvent(String resourcePath, String traceType, String eventDataType, String eventDataJson, Map<String, Object> attributes){
        try{
            TransactionComponentData queryEvent = TransactionComponentData.createMilliSecTransactionComponentData(resourcePath,System.currentTimeMillis(),0);
            queryEvent.setParameterValue("Trace Type", "Normal");

            TransactionComponentData[] transactionComponents = new TransactionComponentData[1];

            TransactionComponentData epEvent = TransactionComponentData.createMilliSecTransactionComponentData(resourcePath,System.currentTimeMillis(),0);
            epEvent.setParameterValue("Trace Type", traceType);
            epEvent.setParameterValue(eventDataType, eventDataJson);
            transactionComponents[0] = epEvent;

            queryEvent.setSubNodes(transactionComponents);
            fAgent.IAgent_queueEvent(queryEvent);
        }catch(Exception e){
            logger.warn("Unable to Create DBTransaction Trace ",e);
        }
    }

    /**
     * Gives "type:host:port:instance"; callers use it bare as the database identifier and after
     * URL_PREFIX as the URL.
     */
    public String getConnectionString(DBMonInfoSchema dbInfo) {
        return dbInfo.getDatabaseType()+":"+dbInfo.getHostName()+":"+dbInfo.getPort()+":"+dbInfo.getInstanceName();
    }
}
