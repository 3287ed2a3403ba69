/*
 * Runs an endless polling loop over the database contexts. Every 4 seconds it asks DBMonItem
 * whether the metric, attribute or trace work is due for each database. For each item that is due,
 * it builds a DBMonChain of commands and submits it to the shared executor. Chains for one
 * database can therefore run at the same time on different pool threads. The loop reads the same
 * list object the caller passed in.
 */
package com.ca.agent.extensions.dbmon;

import com.ca.agent.extensions.dbmon.commands.DBMonCalculatedMetricsCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonCheckDBAvailabilityCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonClearAttributesCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonClearMetricValuesCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonCreateVertexCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonExecuteAttributeQueryCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonExecuteQueryCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonPopulateAPMAttributesCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonPopulateAPMMetricsCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonPushMetricsToEMCommand;
import com.ca.agent.extensions.dbmon.commands.DBMonRemoveStaleMetricsCommand;
import com.ca.agent.extensions.dbmon.commands.traces.DBMonClearSnapshotValuesCommand;
import com.ca.agent.extensions.dbmon.commands.traces.DBMonExecuteTraceQueryCommand;
import com.ca.agent.extensions.dbmon.commands.traces.DBMonExplainPlanQueryCommand;
import com.ca.agent.extensions.dbmon.commands.traces.DBMonPushTraceSnapshotToEMCommand;
import com.ca.agent.extensions.dbmon.commands.traces.DBMonSnapshotCommand;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Worker class which creates the Chains of Tasks to be executed
 */
public class DBMonitorTasksCreator implements Runnable {

    /**
     * Same list instance the caller holds; it is iterated on every pass and not copied.
     */
    private List<DBMonMetricsContext> dbs;
    /**
     * The shared pool from DBMonService whose size was set to fit these databases.
     */
    private ExecutorService dbExecutorPool;
    private IModuleFeedbackChannel logger;

    public DBMonitorTasksCreator(IModuleFeedbackChannel logger, List<DBMonMetricsContext> dbs, ExecutorService dbExecutorPool) {
        this.dbs = dbs;
        this.dbExecutorPool  = dbExecutorPool;
        this.logger = logger;
    }

    /**
     * Loops until interrupted. Every 4 seconds it checks each database and hands any due chain to the shared
     * pool, so the queries run on pool threads, not on this one.
     */
    public void run() {

        while (true) {

            // A due item only gets a new chain on this pass. A slow chain does not block the other
            // databases, because the queries run on pool threads.
            for (DBMonMetricsContext dbContext : dbs) {
                //For each DB
                // Chains of Command executed by the thread pool
                if (DBMonItem.METRIC.shouldRun(dbContext)) {
                    //create A chain of commands to be executed.
                    DBMonChain dbChain = new DBMonChain(this.logger, dbContext, DBMonItem.METRIC);
                    // Commands go into the chain in this order. The availability check comes
                    // first, and the push step comes before the clear and stale-removal steps.
                    dbChain.add(new DBMonCheckDBAvailabilityCommand());
                    dbChain.add(new DBMonExecuteQueryCommand());
                    dbChain.add(new DBMonPopulateAPMMetricsCommand());
                    dbChain.add(new DBMonCalculatedMetricsCommand());
                    dbChain.add(new DBMonPushMetricsToEMCommand());
                    dbChain.add(new DBMonClearMetricValuesCommand());
                    dbChain.add(new DBMonRemoveStaleMetricsCommand());
                    dbExecutorPool.execute(dbChain);
                }

                // Attribute work has its own schedule, separate from metrics, and its own chain.
                // The created vertex comes after the attributes are populated.
                if (DBMonItem.ATTRIBUTE.shouldRun(dbContext)) {
                    DBMonChain dbChain = new DBMonChain(this.logger, dbContext, DBMonItem.ATTRIBUTE);
                    dbChain.add(new DBMonExecuteAttributeQueryCommand());
                    dbChain.add(new DBMonPopulateAPMAttributesCommand());
                    dbChain.add(new DBMonCreateVertexCommand());
                    dbChain.add(new DBMonClearAttributesCommand());
                    dbExecutorPool.execute(dbChain);
                }

                // Checking the traces flag first skips the snapshot schedule check for databases
                // without traces. This matches the extra pool thread updateDBExecutors adds only
                // for such databases.
                if (dbContext.isDbTracesEnabled() && DBMonItem.SNAPSHOT.shouldRun(dbContext)) {
                    DBMonChain dbTraceChain = new DBMonChain(this.logger, dbContext, DBMonItem.SNAPSHOT);
                    dbTraceChain.add(new DBMonExecuteTraceQueryCommand());
                    dbTraceChain.add(new DBMonExplainPlanQueryCommand());
                    dbTraceChain.add(new DBMonSnapshotCommand());
                    dbTraceChain.add(new DBMonPushTraceSnapshotToEMCommand());
                    dbTraceChain.add(new DBMonClearSnapshotValuesCommand());
                    dbExecutorPool.execute(dbTraceChain);
                }
            }
            try {
                // The 4 s tick limits timing precision. A 10 s interval is noticed on the first
                // tick after it passes, so runs can be up to about 14 s apart.
                Thread.sleep(4000);

            } catch (InterruptedException e) {
                this.logger.error(e);
                // Restores the interrupt status and exits the loop.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public List<DBMonMetricsContext> getDbs() {
        return this.dbs;
    }

    public ExecutorService getDbExecutorPool() {
        return dbExecutorPool;
    }

}
