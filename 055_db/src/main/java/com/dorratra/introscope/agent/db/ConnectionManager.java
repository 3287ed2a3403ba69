package com.dorratra.introscope.agent.db;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

/**
 * Singleton class that manages the database
 * connection to the embedded derby
 */
public class ConnectionManager implements IConnectionManager, IDynamicInstrumentationDatabaseConstants {

    /**
     * The database name used when no application name is given
     */
    private static final String kDefaultDatabaseName = "dynamicDB";

    /**
     * Static class that provides the null instance of the Connection Manager
     */
    static class NullConnectionManager implements IConnectionManager {
        /**
         * Created once when the class loads and shared by all callers.
         */
        static NullConnectionManager instance = new NullConnectionManager();

        /**
         * @return the singleton null connection manager
         */
        public static IConnectionManager Instance() {
            return instance;
        }

        /**
         * Always fails, since the database was not initialized
         *
         * @return never returns normally
         */
        public Connection getConnection() throws SQLException {
            // The null manager never hands out a connection. Every connection request fails the
            // same way.
            throw new SQLException("Initialization of dynamic instrumentation database was not successfull");
        }

        /**
         * Always fails, since the database was not initialized
         *
         * @return never returns normally
         */
        public Connection getSerializedTransactionConnection() throws SQLException {
            throw new SQLException("Initialization of dynamic instrumentation database was not successfull");
        }

        /**
         * @return the feedback channel of the agent, or null if the agent is not available
         */
        public IModuleFeedbackChannel getFeedback() {
            try {
                // getAgent throws when no agent is available. The null manager then has no
                // feedback channel and returns null.
                IAgent myAgent = AgentShim.getAgent();
                IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
                return feedback;
            } catch (AgentNotAvailableException e) {
                return null;
            }
        }

        /**
         * @throws java.sql.SQLException always
         */
        public Connection getPrivateConnection() throws SQLException {
            throw new SQLException("Initialization of dynamic instrumentation database was not successfull");
        }

        /**
         * @return always false
         */
        public boolean isInitialized() {
            return false;
        }
    }

    /**
     * Static state shared by every instance. It is volatile so the flags written during
     * initialization are visible to other threads.
     */
    private static volatile boolean kInitializationResult = false;
    private static volatile boolean kHasFinishedInitializetion = false;
    private static volatile boolean kHasStartedInitializetion = false;
    private static volatile boolean kCanRerunInitialization = false;
    private static ConnectionManager sInstance;

    /**
     * Derby URL parts, driver class and log property
     */
    private final static String kCreateSuffix = ";create=true";
    private final static String kDriver = "org.apache.derby.jdbc.EmbeddedDriver";
    private final static String kLogProperty = "derby.stream.error.file";
    private final static String kProtocol = "jdbc:derby:";

    /**
     * The feedback channel
     */
    IModuleFeedbackChannel fFeedback;

    /**
     * The connection to the database
     */
    Connection connection;

    Object connectionLock = new Object();

    /**
     * The full path of the Derby log; the database
     * is placed in the same directory.
     */
    private static String kPath;

    /**
     * The URL of the database
     */
    String url;

    /**
     * @param feedback              The IFeedback channel
     * @param databaseConnectionString the name of the path in which
     *                              to create the database
     * @throws Exception if the Derby driver cannot be loaded
     */
    private ConnectionManager(IModuleFeedbackChannel feedback, String databaseConnectionString)
            throws Exception {
        super();
        fFeedback = feedback;
        url = databaseConnectionString;
        // A missing or unusable Derby driver aborts construction, so an instance always has its
        // driver loaded.
        if (!(loadDriver(feedback))) {
            throw new Exception("Unable to create a Connection Manager to Derby");
        }
    }

    /**
     * Return the connection.
     * The same connection is returned on every call
     * once it has been created.
     *
     * @return the connection
     */
    public Connection getConnection() throws SQLException {
        // Created on first use and reused afterwards. It is recreated after shutdownDatabase sets
        // it to null.
        if (connection == null) {
            connection = getPrivateConnection();
        }
        return connection;
    }

    /**
     * Create a a connection to the database
     * with auto commit turned off.
     *
     * @return the connection
     */
    private Connection getPrivateConnection()
            throws SQLException {
        Connection newConn = getDriverManagerConnection();
        // Every connection built here has auto commit off, so work done through it must be
        // committed explicitly.
        newConn.setAutoCommit(false);
        return (newConn);
    }

    /**
     * Get a connection from the driver manager of Apache derby,
     * trying a second time if the first attempt fails
     *
     * @return the connection
     */
    private Connection getDriverManagerConnection() throws SQLException {
        try {
            Connection newConn = DriverManager.getConnection(kProtocol + url);
            return newConn;
        } catch (SQLException e) {
            // The retry uses the same URL. If this second attempt fails, its exception goes to the
            // caller.
            Connection newConn = DriverManager.getConnection((kProtocol + url));
            return newConn;
        }
    }


    /**
     * Perform a Derby Shut down
     */
    void shutdownDatabase() {
        try {
            // This call is not expected to return a connection. The outcome is read from the
            // exception it throws.
            DriverManager.getConnection(kProtocol + url + ";shutdown=true");
        } catch (SQLException se) {
            // With Derby, a shutdown request always ends in an SQLException. XJ015 with error code
            // 50000 is a full engine shutdown, and 08006 with 45000 is a single-database shutdown.
            // Both count as success, and any other code is a real error.
            if ((se.getErrorCode() == 50000)
                    && ("XJ015".equals(se.getSQLState()))) {
                // we got the expected exception
                getFeedback().info("Derby shut down normally");
            } else if ((se.getErrorCode() == 45000)
                    && ("08006".equals(se.getSQLState()))) {
                // we got the expected exception
                getFeedback().info("Derby shut down normally");
            } else {
                // if the error code or SQLState is different, we have
                // encountered a real error and should probably print it.
                getFeedback().error("Derby did not shut down normally: " + se.getErrorCode());
                getFeedback().debug(se);
            }
        } finally {
            // The shared connection is closed and cleared whatever the outcome of the shutdown.
            // The next getConnection then opens a fresh connection to the restarted database.
            cleanConnections(getFeedback());
        }
    }

    /**
     * Close all the connections
     *
     * @param feedback the feedback channel
     */
    private void cleanConnections(IModuleFeedbackChannel feedback) {
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            feedback.error(e.getMessage());
            feedback.debug(e);
        }
        // Cleared even when close failed, so the next getConnection opens a new connection.
        connection = null;
    }

    /**
     * Create the database and its tables.
     */
    private DatabaseResult createDatabase() {
        DatabaseResult result = null;
        Connection newConn = null;
        try {
            getFeedback().info("Creating database " + url);
            newConn = DriverManager.getConnection((kProtocol + url) + kCreateSuffix,
                    new Properties());
        } catch (SQLException e) {
            // A failure to connect or create is marked recoverable, so isInitialized will retry
            // later. Failures inside the table transaction are left unrecoverable.
            result = new DatabaseResult(e);
            result.setRecoverable(true);
            return result;
        }
        try {
            getFeedback().info("Connected to and created database " + url);

            // With auto commit off, the table and index creation runs as one transaction.
            newConn.setAutoCommit(false);
            // List the tables
            listExistingTables(newConn);

            // Now create the tables
            result = new DatabaseTransaction(getFeedback(), newConn) {

                /** @see DatabaseTransaction#defineTransaction */
                protected void defineTransaction()
                        throws SQLException {
                    Statement s = getStatement();
                    s.execute("create table class(class_id int generated by default as identity, " +
                            "class_name varChar(5120), " +
                            "skip_status int, " +
                            "class_methods_processed int, " +
                            "is_interface int)");


                    s.execute("create index classNameIndex on class (class_name)");
                    s.execute("create index classIdIndex on class (class_id)");

                    s.execute("create table method(method_id int generated by default as identity, " +
                            "method_Name varChar(5120), " +
                            "class_id int, " +
                            "skip_status int)");

                    s.execute("create index methodNameIndex on method (method_Name)");

                    s.execute("create index methodClassIdIndex on method (class_id)");

                    s.execute("create index methodIdIndex on method (method_id)");

                    s.execute("create table method_trace(" +
                            "tracer_name varChar(5120), " +
                            "tracer_group_name varChar(5120), " +
                            "class_id int, " +
                            "method_id int, " +
                            "tracer_parameters varChar(2024), " +
                            "tracer_class varChar(2024), " +
                            "tracer_resource varchar(2048))");

                    s.execute("create index methodIdTraceIndex on method_trace (class_id)");

                    s.execute("create table methodcall(" +
                            "method_call_id int generated by default as identity, " +
                            "method_id int, " +
                            "call_order int, " +
                            "class_name varChar(5120), " +
                            "method_name varchar(5120), " +
                            "method_Type varChar(5120))");

                    s.execute("create table di_skip("
                            + "skip_id int generated by default as identity, "
                            + "class_Name varchar(5120), "
                            + "method_Name varchar(5120), "
                            + "skip_Time timestamp, "
                            + "skip_Cause int "
                            + ")");

                    s.execute("create table di_skip_details("
                            + "detail_Name varchar(5120), "
                            + "detail_Value varchar(512), "
                            + "skip_id int"
                            + ")");

                    // Create the Directive Table
                    s.execute("create table directive(" +
                            "directive_id int generated by default as identity, " +
                            "directive_type int, " +
                            "class_id int, " +
                            "method_id int, " +
                            "resource_name varchar(512), " +
                            "tracer_type varchar(512), " +
                            "group_name varchar(512), " +
                            "label varchar(512), " +
                            "is_active int, " +
                            "is_permanent int, " +
                            "is_static_active int, " +
                            "calling_method_id int)");

                    feedback.info("Created tables");
                }
            }.executeTransaction();
        } catch (SQLException e) {
            getFeedback().debug(e);

            try {
                // Undoes whatever part of the table creation ran before the failure. A failing
                // rollback is only logged.
                newConn.rollback();
            } catch (Exception e1) {
                getFeedback().debug(e1);
            }

            result = new DatabaseResult(e);
        } finally {
            try {
                // The creation connection is always closed. Afterwards the database is reached
                // only through the shared connection.
                if (newConn != null)
                    newConn.close();
                newConn = null;
            } catch (Exception e1) {
                getFeedback().debug(e1);
            }
        }
        return result;
    }

    /**
     * List the table names so that we know
     * that the database exists or it does not.
     *
     * @param conn the connection to the database
     * @throws java.sql.SQLException if the metadata cannot be read
     */
    private void listExistingTables(Connection conn) throws SQLException {
        // Avoid querying if we are obviously
        // in the not debug mode. A simple performance
        // strategy.
        if ((getFeedback().isDebugEnabled())) {
            // All four filters are null, so every table is listed, including Derby's system
            // tables. Nothing is queried unless debug logging is on.
            ResultSet set = conn.getMetaData().getTables(null, null, null, null);
            int max = set.getMetaData().getColumnCount();
            boolean wroteHeader = false;
            while (set.next()) {
                if (!wroteHeader) {
                    getFeedback().debug("List of Tables existing in the database");
                    wroteHeader = true;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= max; i++) {
                    sb.append(set.getObject(i)).append(";");
                }
                getFeedback().debug(sb.toString());
            }
            if (!wroteHeader) {
                getFeedback().debug("No tables in the database");
                wroteHeader = true;
            }
        }
    }


    /**
     * Attempt to load the JDBC driver
     * that will enable access to Derby.
     *
     * @param feedback The IFeedback channel
     * @return true if the driver was successfully loaded
     */
    private boolean loadDriver(IModuleFeedbackChannel feedback) {
        boolean success = false;

        try {
            // Loading the class through this class's loader registers the embedded driver with
            // DriverManager. The driver must be visible to the loader that loaded
            // ConnectionManager.
            Class.forName(kDriver, true, ConnectionManager.class.getClassLoader()).newInstance();
            feedback.info("Loaded the appropriate driver");
            success = true;
        } catch (ClassNotFoundException cnfe) {
            feedback.error("\nUnable to load the JDBC driver " + kDriver);
            feedback.error("Please check your CLASSPATH.");
            feedback.verbose(cnfe);
        } catch (InstantiationException ie) {
            feedback.error(
                    "\nUnable to instantiate the JDBC driver " + kDriver);
            feedback.verbose(ie);
        } catch (IllegalAccessException iae) {
            feedback.error(
                    "\nNot allowed to access the JDBC driver " + kDriver);
            feedback.verbose(iae);
        }
        return (success);
    }


    /**
     * The system property that derby uses
     * is redirected to a file within the agent itself.
     *
     * @param value the value of the property
     */
    private static void setLogDirectory(String value) {
        Properties p = System.getProperties();
        // This changes the JVM-wide system properties, not a copy.
        p.put(kLogProperty, value);
    }

    /**
     * Set the full path of the Derby log,
     * whose directory holds the database
     *
     * @param input the path
     */
    static void setPath(String input) {
        kPath = input;
    }

    /**
     * Initialize this database, using the
     * standard agent's transformer administrator
     * check that throws additional
     * exceptions if the Introscope dynamic instrumentation
     * module has not been initialized
     *
     * @throws com.dorratra.introscope.agent.AgentNotAvailableException
     */
    static void initialize()
            throws AgentNotAvailableException {
        IAgent myAgent = AgentShim.getAgent();
        IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
        String name = myAgent.
                IAgent_getTransformerAdministrator().
                getDynamicInstrumentationTransformer().
                getDynamicInstrumentationService().
                getRepositoryName();
        // kPath must have been given through setPath first. Otherwise the null path fails in the
        // File constructor.
        initialize(feedback, name, kPath);
    }

    /**
     * Initialize this database with the given name,
     * using the path set with setPath
     *
     * @param name the name of the database
     * @throws com.dorratra.introscope.agent.AgentNotAvailableException
     */
    static void initialize(String name)
            throws AgentNotAvailableException {
        IAgent myAgent = AgentShim.getAgent();
        IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
        initialize(feedback, name, kPath);
    }

    /**
     * Initialize this database with the given name and path.
     * This also allows us
     * to determine whether the path can lead to a
     * usable log directory.
     *
     * @param name the name of the database
     * @param base the full path of the Derby log - it does not have to be an existing file.
     * @throws com.dorratra.introscope.agent.AgentNotAvailableException
     */
    static void initialize(String name, String base)
            throws AgentNotAvailableException {
        IAgent myAgent = AgentShim.getAgent();
        IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
        initialize(feedback, name, base);
    }

    /**
     * Initialize this database
     *
     * @param feedback    The IFeedback channel, for informative messages
     * @param appName     The name of the application, used as database name
     * @param logFullPath the log path
     */
    private static void initialize(IModuleFeedbackChannel feedback, String appName, String logFullPath) {
        // The rerun flag is cleared first, so a retry is allowed only if this attempt sets it
        // again from a recoverable failure.
        kHasStartedInitializetion = true;
        kCanRerunInitialization = false;

        feedback.info("Agent Connection Manager is initializing");

        if (feedback.isDebugEnabled()) {
            feedback.debug("Agent Connection Manager is initializing by thread " +
                    Thread.currentThread().getName());
        }

        // A null application name falls back to the default database name.
        String dbName =
                (appName == null) ? kDefaultDatabaseName : appName;

        String pathParent = null;
        File currentLogPath = null;
        File currentLogDir = null;

        // logFullPath must name a file inside a directory. For "logs/agent.log" the parent is
        // "logs", so the database goes to "logs/dynamicDB" and the log to "logs/Derby.log". A null
        // path, or a bare file name whose parent is null, makes the File constructor throw
        // NullPointerException.
        currentLogPath = new File(logFullPath);
        pathParent = currentLogPath.getParent();
        feedback.info("Agent Connection Manager thinks that it will find the database here:" + pathParent);
        currentLogDir = new File(pathParent);

        if (currentLogDir != null && currentLogDir.isDirectory()) {
            feedback.info("Agent Connection Manager has the location:" + pathParent);
            feedback.info("Setting derby log:[" + pathParent + File.separatorChar + "Derby.log]");
            // Derby reads this system property when the engine boots. It is therefore set before
            // the constructor loads the driver and before the first connection is made. The
            // property applies to every Derby database in the JVM.
            setLogDirectory(pathParent + File.separatorChar + "Derby.log");
            // look for an existing database with this name
            final String fDbName = dbName;
            File[] files = currentLogDir.listFiles(new FilenameFilter() {
                                                       public boolean accept(File dir, String name) {
                                                           // Matches only an entry whose name equals the
                                                           // database name exactly, including case.
                                                           if ((fDbName != null) && (fDbName.equals(name))) {
                                                               return true;
                                                           }
                                                           return false;
                                                       }
                                                   }
            );
            boolean reuse = false;
            String name = dbName;

            // Three outcomes. An entry with the exact name is reused and cleaned. No match means a
            // new database is created. A null result (the directory could not be listed) creates a
            // database named dbName, a dash and the current epoch milliseconds, e.g.
            // "dynamicDB-1712345678901".
            if ((files != null) && (files.length > 0)) {
                reuse = true;
            } else if ((files != null) && (files.length == 0)) {
                reuse = false;
                name = dbName;
            } else {
                reuse = false;
                name = dbName + "-" + new Date().getTime();
            }

            try {
                sInstance = new ConnectionManager(feedback, pathParent + File.separatorChar + name);
            } catch (Exception e) {
                // On failure sInstance is not assigned. On a first run it stays null, and nothing
                // after this point is attempted.
                feedback.info("Agent Connection Manager is unable to use database log", e);
            }

            if (sInstance != null) {
                if (reuse) {
                    DatabaseResult cleanResult = sInstance.cleanDatabase();
                    if (!cleanResult.isError()) {
                        sInstance.shutdownDatabase();
                        kInitializationResult = true;
                    } else {
                        kCanRerunInitialization = cleanResult.isRecoverable();
                        feedback.error("Unable to clean dynamic instrumentation database");
                    }
                } else {
                    DatabaseResult createResult = sInstance.createDatabase();
                    if (!createResult.isError()) {
                        sInstance.shutdownDatabase();
                        kInitializationResult = true;
                    } else {
                        kCanRerunInitialization = createResult.isRecoverable();
                        feedback.error("Unable to create dynamic instrumentation database");
                    }
                }
                // open the shared connection
                try {
                    // This runs even when create or clean failed. It opens the shared connection
                    // again, because shutdownDatabase cleared it. If the connection cannot be
                    // opened, the overall result is forced to false.
                    sInstance.getConnection();
                } catch (SQLException e) {
                    feedback.error("Unable to create dynamic instrumentation database");
                    kInitializationResult = false;
                }
            }
        } else {
            feedback.error("Unable to find a place for database log");
        }
        // Set on every path that returns normally, including failed ones. It records that an
        // attempt finished, not that it succeeded.
        kHasFinishedInitializetion = true;
    }

    /**
     * Delete all rows from the tables of an existing database
     */
    DatabaseResult cleanDatabase() {
        DatabaseResult result = null;
        Connection newConn = null;
        try {
            getFeedback().info("Cleaning database " + url);
            newConn = DriverManager.getConnection(kProtocol + url,
                    new Properties());
        } catch (SQLException e) {
            // Failing to connect to an existing database is recoverable, the same as in
            // createDatabase.
            result = new DatabaseResult(e);
            result.setRecoverable(true);
            return result;
        }
        try {

            getFeedback().info("Connected to database " + url);

            newConn.setAutoCommit(false);
            // List the tables
            listExistingTables(newConn);

            // Now empty the tables
            result = new DatabaseTransaction(getFeedback(), newConn) {

                /** @see DatabaseTransaction#defineTransaction */
                protected void defineTransaction()
                        throws SQLException {
                    Statement s = getStatement();
                    // Unquoted SQL identifiers are case-insensitive, so "methodCall" matches the
                    // table created as "methodcall".
                    s.execute("delete from class");
                    s.execute("delete from method");
                    s.execute("delete from method_trace");
                    s.execute("delete from methodCall");


                    s.execute("delete from di_skip");
                    s.execute("delete from di_skip_details");

                    s.execute("delete from directive");
                }
            }.executeTransaction();
        } catch (SQLException e) {
            getFeedback().debug(e);
            result = new DatabaseResult(e);
        } finally {
            try {
                if (newConn != null)
                    newConn.close();
                newConn = null;
            } catch (SQLException e1) {
                getFeedback().debug(e1);
            }
        }
        return result;
    }

    /**
     * @return the singleton instance of the connection Manager
     */
    public static IConnectionManager Instance() {
        // Calling isInitialized here may itself trigger initialization. When it reports false,
        // callers get the null manager, whose connection methods always throw SQLException.
        if ((sInstance != null) && (sInstance.isInitialized())) {
            return sInstance;
        }
        else {
            return NullConnectionManager.Instance();
        }
    }

    /**
     * @return  true if the database has been successfully initialized
     */
    public synchronized boolean isInitialized() {
        // Initialization runs lazily on the first query, and again whenever the previous attempt
        // marked its failure as recoverable. The method is synchronized, so two callers cannot
        // start it at the same time through this path.
        if (!kHasStartedInitializetion || (kCanRerunInitialization )) {
            try {
                ConnectionManager.initialize();
            } catch (AgentNotAvailableException e) {
                kInitializationResult = false;
            }
        }
        return kInitializationResult;
    }


    /**
     * @return the feedback channel
     */
    public IModuleFeedbackChannel getFeedback() {
        return fFeedback;
    }

}
