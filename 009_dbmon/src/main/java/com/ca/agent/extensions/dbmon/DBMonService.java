/*
 * Reads the extension schema into one metrics context per database and grows the shared executor
 * pool to fit them. It then encrypts the database passwords and starts a separate thread that
 * keeps handing monitoring chains to that pool. The pool is static, so every instance shares it.
 * The steps run in a fixed order: the context list from initialize feeds the resize, the
 * encryption and the task creator. Each call to startServiceFromExtension grows the pool again, on
 * top of its current core size.
 */
package com.ca.agent.extensions.dbmon;

import com.ca.agent.extensions.dbmon.helper.DBMonEncryptionHelper;
import com.ca.agent.extensions.dbmon.schema.DBMonSchemaInitializer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The DBMon Service does the following:
 * 1. Initialises the Schema
 * 2. Encrypts the DB passwords
 * 3. Starts the Database Monitoring Background Tasks
 *
 */
public class DBMonService {

    /**
     * Starting core and maximum size of the shared pool; updateDBExecutors adds to this number and
     * never lowers it.
     */
    private static final int THREADS_DEFAULT_SIZE = 2;
    private static final String THREAD_NAME_PATTERN = "%s-%d";
    /**
     * The cast to ThreadPoolExecutor is what lets updateDBExecutors change the core and maximum
     * sizes later. Pool threads are named Thread-DBMonExecutor-1, Thread-DBMonExecutor-2 and so
     * on.
     */
    private static final ThreadPoolExecutor DB_THREADPOOL_EXECUTOR = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREADS_DEFAULT_SIZE,
            new ThreadFactory() {
                // Starts at 0 and uses incrementAndGet, so the first thread gets suffix 1.
                private final AtomicInteger counter = new AtomicInteger();

                public Thread newThread(Runnable r) {
                    return new Thread(r, String.format(THREAD_NAME_PATTERN, "Thread-DBMonExecutor", counter.incrementAndGet()));
                }
            });
    private IModuleFeedbackChannel logger;

    /**
     * Sets the logger field before anything else uses it. Schema initialization must run first
     * because every later step uses its context list. The creator thread is not kept in any field;
     * it runs until it is interrupted.
     */
    public void startServiceFromExtension(IAgent agent, ExtendedFile extensionDir, String schemaFileName) throws Exception {
        logger = agent.IAgent_getModuleFeedback();
        DBMonSchemaInitializer dbMonitorSchemaInitializer = new DBMonSchemaInitializer(agent);
        List<DBMonMetricsContext> dbs = dbMonitorSchemaInitializer.initialize(extensionDir,
                schemaFileName);

        updateDBExecutors(dbs);

        // encrypt passwords
        DBMonEncryptionHelper passwordHelper = new DBMonEncryptionHelper();
        passwordHelper.encryptPasswordsAndUpdateFile(agent, dbs);

        // task creation runs on its own thread
        new Thread(new DBMonitorTasksCreator(logger, dbs, DB_THREADPOOL_EXECUTOR), "Thread-DBMonitorTasksCreator").start();
    }

    /**
     * Adds one pool thread per database and one more per database with traces enabled, matching
     * the at most two chains each can have in flight. Example: core size 2, three databases, one
     * with traces gives 2 + 3 + 1 = 6.
     */
    private void updateDBExecutors(List<DBMonMetricsContext> dbs) {
        // one thread per database
        int executorSize = dbs.size();

        int traceThreads = 0;
        for(DBMonMetricsContext db: dbs) {
            traceThreads += db.isDbTracesEnabled() ? 1 : 0;
        }

        // An empty list still adds one thread, so an empty list on a core of 2 gives 3.
        if (dbs.size() <= 0) {
            executorSize = 1;
        }

        int currentSize = DB_THREADPOOL_EXECUTOR.getCorePoolSize();
        int poolSize = currentSize + executorSize + traceThreads ;

        if(poolSize > 0) {
            // The maximum is raised before the core size so the core never exceeds the maximum, a
            // condition ThreadPoolExecutor checks.
            DB_THREADPOOL_EXECUTOR.setMaximumPoolSize(poolSize);
            DB_THREADPOOL_EXECUTOR.setCorePoolSize(poolSize);
        }
    }
}
