/*
 * Holds everything one monitored database needs across runs: its info and details schemas, the
 * agent, and the metric, attribute, result-set and snapshot collections that commands fill and
 * read. It also keeps a run state per item, which the chains update and the re-run strategies
 * consult. initializeConnection turns the schemas into a JDBC URL and property set, adds SQL
 * Server authentication options or Snowflake role, key-file and certificate handling, and opens a
 * connection through DriverManager. getRootPath builds the metric path prefix from the database
 * type, host and instance. Getters return the fields themselves, so callers share and mutate the
 * same collections.
 */
package com.ca.agent.extensions.dbmon;

import com.ca.agent.extensions.dbmon.atc.DBMonATCManager;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonEventResource;
import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonQueryPlanSnapshot;
import com.ca.agent.extensions.dbmon.entity.query.snapshot.DBMonGenericSnapshot;
import com.ca.agent.extensions.dbmon.helper.CommonEncryptionProvider;
import com.ca.agent.extensions.dbmon.schema.DBMonDetailsSchema;
import com.ca.agent.extensions.dbmon.schema.DBMonInfoSchema;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;

/**
 * DBMonMetricsContext acts as the context for the initial values for each application
 * 
 */
public class DBMonMetricsContext {

	/**
	 * Module tag passed with log messages, as in the Snowflake key warning below.
	 */
	public static final Module DBMON_MODULE = new Module("DBMonitor");

	private static final String SNOWFLAKE_DB_STR = "SNOWFLAKE_DB";
	private static final String USER_STR = "user";
	private static final String PASSWORD_STR = "password";
	private static final String ROLE_STR = "role";
	private static final String DOMAIN = "domain";
    private static final String WINDOWS = "windows";
    private static final String  AUTH_SCHEME = "authenticationscheme";
    private static final String DEFAULT_INSTANCE = "Default_Instance";
	private static final String PRIVATEKEYFILE_STR = "private_key_file";
	private static final String PRIVATEKEYFILEPWD_STR = "private_key_file_pwd";
	/**
	 * This placeholder and {ApmExtensionHome} are replaced textually in the URL and the key path;
	 * {hostName}, {port} and {instanceName} are written inline in initializeConnection.
	 */
	private static final String ACCOUNTIDENTIFIERHOST_STR = "{accountIdentifierHost}";
	private static final String INTEGRATED_SECURITY = "integratedSecurity";
	/**
	 * Serves both as the separator added before SQL Server options and as the test for whether
	 * such options were already appended.
	 */
	private static final String SQLSERVER_AD_USER_CONN_STRING = ";encrypt=true;";
	public static final String DEFAULT_HOST_NAME = "localhost";
	private static final String APMIA_EXTN_HOME = "{ApmExtensionHome}";

	/**
	 * Static, so shared by every context: it records driver class names already loaded, letting
	 * loadDBClass skip Class.forName for them.
	 */
	private static Set<String> driverClasses = new HashSet<>();

	private final DBMonInfoSchema dbInfoSchema;
	private final DBMonDetailsSchema dbDetailsSchema;

	private final IAgent agent;
	private long lastATCSentTime;
	/**
	 * Decrypts the stored database password and the Snowflake key passphrase.
	 */
	private CommonEncryptionProvider cep = new CommonEncryptionProvider();

	private DBMonATCManager dbMonATCManager;
	/**
	 * Copy-on-write lists and concurrent maps allow iteration while entries are added; the setters
	 * below replace these instances outright with whatever the caller supplies.
	 */
	private List<DBMonAPMMetric> apmMetrics = new CopyOnWriteArrayList<>();
	private Map<String, DBMonAPMMetric> dbAllMetrics = new ConcurrentHashMap<>();
	private List<DBMonAPMAttribute> apmAttributes = new CopyOnWriteArrayList<>();
	private Map<String, List<DBMonAPMAttribute>> apmClusterAttributes = new ConcurrentHashMap<>();
	private Map<String, DBMonResultSet> dbResultSet = new ConcurrentHashMap<>();
	private Map<String, DBMonResultSet> dbAttributeResultSet = new ConcurrentHashMap<>();
	/**
	 * Final and without a setter, unlike the other result maps, so callers can change only its
	 * contents.
	 */
	private final Map<String, DBMonResultSet> dbTraceResultSet = new ConcurrentHashMap<>();
	private Map<DBMonEventResource, DBMonQueryPlanSnapshot> dbQueryPlanResultSet = new ConcurrentHashMap<>();
	/**
	 * A LinkedHashMap, so snapshots iterate in insertion order; unlike the neighbouring maps it is
	 * not a concurrent collection.
	 */
	private Map<String, DBMonGenericSnapshot> dbMonSnapshot = new LinkedHashMap<>();
	/**
	 * Filled for every DBMonItem in the constructor, so a lookup by a non-null item always finds
	 * an entry.
	 */
	private final EnumMap<DBMonItem, DBMonRunState> runState;
	private Map<String, Long> queryExecutionCache = new ConcurrentHashMap<>();
	private Map<String, Long> traceQueryExecutionCache = new ConcurrentHashMap<>();
	private long dbLastUpdateTime = 0L;

	private final IModuleFeedbackChannel logger;

	public DBMonMetricsContext(DBMonInfoSchema dbInfo, DBMonDetailsSchema dbMetrics, IAgent agent) {
		this.dbInfoSchema = dbInfo;
		this.dbDetailsSchema = dbMetrics;
		this.agent = agent;
		// The logger comes from the agent, so agent must not be null.
		logger = agent.IAgent_getModuleFeedback();
		runState = initializeRunState();
    }

	/**
	 * Takes the database type up to the first "_DB". Example: SQL_SERVER_DB gives SQL_SERVER,
	 * split into SQL and SERVER. Only the first token is recased, to Sql, and the tokens are
	 * joined as Sql SERVER. Every case-insensitive sql then becomes SQL, giving SQL SERVER. For a
	 * non-cluster SQL Server with no host or instance, the result is SQL SERVER
	 * Databases|localhost|Default_Instance|.
	 */
	public String getRootPath() {
        String dbName;
        dbName = dbInfoSchema.getDatabaseType().substring(0, dbInfoSchema.getDatabaseType().indexOf("_DB"));
        if (dbName == null || "".equals(dbName)) {
            return dbName;
        } else {
            String[] dbNameTokens = dbName.split("_");

            // Later tokens keep their case; a single token such as SNOWFLAKE becomes Snowflake.
            dbName = dbNameTokens[0].substring(0, 1) + dbNameTokens[0].substring(1).toLowerCase();
            for (int i = 1; i < dbNameTokens.length; i++) {
                dbName += " " + dbNameTokens[i];
            }
            dbName = dbName.replaceAll("(?i)sql", "SQL");
            String dbHostName = dbInfoSchema.getHostName();
            String dbInstanceName = dbInfoSchema.getInstanceName();
            // Defaults apply only to SQL Server; for other types a null host or instance is
            // concatenated as the text null.
            if (dbInfoSchema.getDatabaseType().equals("SQL_SERVER_DB")) {
                if (dbHostName == null || (dbHostName != null && dbHostName.isEmpty())) {
                    dbHostName = DBMonMetricsContext.DEFAULT_HOST_NAME;
                }
                if (dbInstanceName == null || (dbInstanceName != null && dbInstanceName.isEmpty())) {
                    dbInstanceName = DBMonMetricsContext.DEFAULT_INSTANCE;
                }
            }
            // A cluster path uses only the instance, e.g. SQL SERVER @ inst1|, while a single
            // server adds Databases, the host and the instance.
            if (getDbDetailsSchema().isCluster()) {
                dbName += " @ " + dbInstanceName + "|";
            } else {
                dbName += " Databases";
                dbName += "|" + dbHostName + "|" + dbInstanceName + "|";
            }

        }

		return dbName;
	}

	public DBMonInfoSchema getDbInfoSchema() {
		return dbInfoSchema;
	}

	public DBMonDetailsSchema getDbDetailsSchema() {
		return dbDetailsSchema;
	}

	public IAgent getAgent() {
		return agent;
	}

	public List<DBMonAPMMetric> getApmMetrics() {
		return apmMetrics;
	}

	public void setApmMetrics(List<DBMonAPMMetric> apmMetrics) {
		this.apmMetrics = apmMetrics;
	}

	public Map<String, DBMonAPMMetric> getDbAllMetrics() {
		return dbAllMetrics;
	}

	public void setDbAllMetrics(Map<String, DBMonAPMMetric> dbAllMetrics) {
		this.dbAllMetrics = dbAllMetrics;
	}

	/**
	 * Appends to the current list, unlike setApmMetrics, which swaps the list.
	 */
	public void addApmMetrics(List<DBMonAPMMetric> apmMetrics) {
		this.apmMetrics.addAll(apmMetrics);
	}

	/**
	 * An existing key is overwritten by the new metric.
	 */
	public void addDbAllMetrics(String key, DBMonAPMMetric apmMetric) {
		this.dbAllMetrics.put(key, apmMetric);
	}

	public Map<String, DBMonResultSet> getDbResultSet() {
		return dbResultSet;
	}

	public void setDbResultSet(Map<String, DBMonResultSet> dbResultSet) {
		this.dbResultSet = dbResultSet;
	}

	public Map<String, DBMonResultSet> getDbTraceResultSet() {
		return dbTraceResultSet;
	}

	public Map<DBMonEventResource, DBMonQueryPlanSnapshot> getDbQueryPlanResultSet() {
		return dbQueryPlanResultSet;
	}

	
	public Map<String, DBMonGenericSnapshot> getDbMonSnapshot() {
		return dbMonSnapshot;
	}

	public void setDbMonSnapshot(Map<String, DBMonGenericSnapshot> dbMonSnapshot) {
		this.dbMonSnapshot = dbMonSnapshot;
	}

	/**
	 * Loads the driver first, then substitutes the placeholders. SQL Server options are appended
	 * next, before the Snowflake host placeholder is replaced, and only then is the connection
	 * opened.
	 */
	public Connection initializeConnection() throws ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, DBMonException, SQLException {

		loadDBClass(getDbDetailsSchema().getDriverName());
		String jdbcUrl = getDbDetailsSchema().getJdbcUrl();
		jdbcUrl = jdbcUrl.replace("{hostName}", getDbInfoSchema().getHostName());
		// Port and instance are concatenated onto an empty string, so a null instance name becomes
		// the text null in the URL.
		jdbcUrl = jdbcUrl.replace("{port}", "" + getDbInfoSchema().getPort());
		jdbcUrl = jdbcUrl.replace("{instanceName}", "" + getDbInfoSchema().getInstanceName());
		String password = "";
		Properties properties = new Properties();
		String dbSchemaPassword = getDbInfoSchema().getPassword();
		// An empty stored password leaves password empty, and then no password property is set
		// below.
		if (!StringUtils.isEmpty(dbSchemaPassword)) {
			password = cep.getDecryptedPassword(dbSchemaPassword);
		}

		// The driver is recognised by a substring of its class name, not by the database type.
		if (getDbDetailsSchema().getDriverName().contains("SQLServerDriver")) {
            if (getDbInfoSchema().getAuthType() != null && !getDbInfoSchema().getAuthType().isEmpty() &&
                    getDbInfoSchema().getAuthType().equalsIgnoreCase(DBMonMetricsContext.WINDOWS)) {
                jdbcUrl = jdbcUrl.concat(SQLSERVER_AD_USER_CONN_STRING + INTEGRATED_SECURITY + "=true" );
            }
            if (getDbInfoSchema().getAuthenticationScheme() != null && !getDbInfoSchema().getAuthenticationScheme().isEmpty()) {
                // If the Windows step already added the encrypt marker, only
                // ;authenticationscheme=X is appended; otherwise the marker comes first, so it
                // appears once. With NTLM, the Windows example ends in
                // ;integratedSecurity=true;authenticationscheme=NTLM.
                if (jdbcUrl.contains(SQLSERVER_AD_USER_CONN_STRING)) {
                    jdbcUrl = jdbcUrl.concat(";" + AUTH_SCHEME + "=" + getDbInfoSchema().getAuthenticationScheme());
                } else {
                    jdbcUrl = jdbcUrl.concat(SQLSERVER_AD_USER_CONN_STRING + AUTH_SCHEME + "=" + getDbInfoSchema().getAuthenticationScheme());
                }
            }

            if (getDbInfoSchema().getUserName().contains("\\")) {
                String[] userArr = getDbInfoSchema().getUserName().split("\\\\");
                jdbcUrl = jdbcUrl.concat(";" + DOMAIN + "=" + userArr[0]);
                properties.put(USER_STR, userArr[1]);
            } else {
                properties.put(USER_STR, getDbInfoSchema().getUserName());
            }
        } else {
            properties.put(USER_STR, getDbInfoSchema().getUserName());
		}

		if (!StringUtils.isEmpty(password)) {
			properties.put(PASSWORD_STR, password);
		}

		// Snowflake adds a role and key-file settings on top of any user and password already set.
		if (getDbInfoSchema().getDatabaseType().contains(SNOWFLAKE_DB_STR)) {
			jdbcUrl = jdbcUrl.replace(ACCOUNTIDENTIFIERHOST_STR, getDbInfoSchema().getAccountIdentifierHost());
			properties.put(ROLE_STR, getDbInfoSchema().getRoleName());
			String privateKeyPath = getDbInfoSchema().getPrivateKey();
			String privateKeyPassword = getDbInfoSchema().getPrivateKeyPassPhrase();
			String apmiaFilePath = getDbInfoSchema().getExtensionDirectory() + File.separator;
			// {ApmExtensionHome} in the configured key path becomes the extension directory plus a
			// separator.
			String privateKeyFilePath = (privateKeyPath.replace(APMIA_EXTN_HOME, apmiaFilePath));
			// A missing or non-regular key file only logs a warning; the connection attempt still
			// goes ahead without the key-file property.
			if (!StringUtils.isEmpty(privateKeyPath) && checkFileExists(privateKeyFilePath)) {
				properties.put(PRIVATEKEYFILE_STR, privateKeyFilePath);
			} else {
				logger.warn(DBMON_MODULE, "Provided SnowFlake PrivateKey path [ " + privateKeyFilePath + "] is not valid. Will not connect to snowflake database");
			}
			if (!StringUtils.isEmpty(privateKeyPassword)) {
				// The passphrase is stored encrypted and is decrypted before it goes to the
				// driver.
				properties.put(PRIVATEKEYFILEPWD_STR, cep.getDecryptedPassword(privateKeyPassword));
			}
			// Installs the certificate for the Snowflake host into the cacerts store under
			// jre/lib/security, two directories above the extension directory.
			InstallCert.installCertificate(logger, getDbInfoSchema().getAccountIdentifierHost(), getDbInfoSchema().getPort(), getDbInfoSchema().getExtensionDirectory() + File.separator + ".." 
			        + File.separator + ".." + File.separator + "jre" + File.separator + "lib" + File.separator+ "security" + File.separator + "cacerts");
		}

		// The caller receives the open connection and is responsible for closing it.
		return DriverManager.getConnection(jdbcUrl, properties);
	}

	private boolean checkFileExists(String resolvedPath) {
		Path path = Paths.get(resolvedPath);
		// True only for an existing regular file; directories fail the check.
		return Files.isRegularFile(path);
	}

	private void loadDBClass(String driverName) throws ClassNotFoundException {
		// Names already in the set skip loading; the set is checked before its lock is taken.
		if (!driverClasses.contains(driverName)) {
			synchronized (driverClasses) {
				Class.forName(driverName);
				driverClasses.add(driverName);
			}
		}
	}

	public long getLastATCSentTime() {
		return lastATCSentTime;
	}

	public void setLastATCSentTime(long lastATCSentTime) {
		this.lastATCSentTime = lastATCSentTime;
	}

	/**
	 * getDbMonATCManager returns null until this is called; the new manager is given this context.
	 */
	public void initializeDBMonATCManager() {
		dbMonATCManager = new DBMonATCManager(this);
		dbMonATCManager.initialize();
	}

	public DBMonATCManager getDbMonATCManager() {
		return dbMonATCManager;
	}

	public boolean isDbTracesEnabled() {
		return dbInfoSchema.isDbSnapsotTracesEnabled();
	}

	public List<DBMonAPMAttribute> getApmAttributes() {
		return apmAttributes;
	}

	public void setApmAttributes(List<DBMonAPMAttribute> apmAttributes) {
		this.apmAttributes = apmAttributes;
	}

	public Map<String, List<DBMonAPMAttribute>> getAPMClusterAttributes() {
        return apmClusterAttributes;
    }

    public void setAPMClusterAttributes(Map<String, List<DBMonAPMAttribute>> apmClusterAttributes) {
        this.apmClusterAttributes = apmClusterAttributes;
    }

    /**
     * Returns false for a null item or a failed lookup instead of throwing, so a strategy treats
     * such an item as idle.
     */
    public boolean isRunning(DBMonItem item) {
		try {
			return item == null ? false : runState.get(item).isRunning();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Absent entries are ignored; since every constant is pre-filled, only a null item gets that
	 * far.
	 */
	public void setRunning(DBMonItem item, Boolean running) {
		DBMonRunState itemRunState = runState.get(item);
		if (itemRunState != null) {
			itemRunState.setRunning(running);
		}
	}

	/**
	 * Returns 0 for a null item or a failed lookup; with a positive interval, the strategies then
	 * see the item as overdue.
	 */
	public long getLastExecutionTime(DBMonItem item) {
		try {
			return item == null ? 0 : runState.get(item).getLastExecutionTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public void setLastExecutionTime(DBMonItem item, long lastExecutionTime) {
		DBMonRunState itemRunState = runState.get(item);
		if (itemRunState != null) {
			itemRunState.setLastExecutionTime(lastExecutionTime);
		}
	}

	/**
	 * Gives each constant a fresh state, so every item starts idle with last execution time 0 and
	 * is due at its first check.
	 */
	private EnumMap<DBMonItem, DBMonRunState> initializeRunState() {
		EnumMap<DBMonItem, DBMonRunState> runStateMap = new EnumMap<DBMonItem, DBMonRunState>(DBMonItem.class);
		for (DBMonItem item : DBMonItem.values()) {
			runStateMap.put(item, new DBMonRunState());
		}
		return runStateMap;
	}

	public Map<String, DBMonResultSet> getDbAttributeResultSet() {
		return dbAttributeResultSet;
	}

	public void setDbAttributeResultSet(Map<String, DBMonResultSet> dbAttributeResultSet) {
		this.dbAttributeResultSet = dbAttributeResultSet;
	}

	public long getDbLastUpdateTime() {
		return dbLastUpdateTime;
	}

	public void setDbLastUpdateTime(long dbLastUpdateTime) {
		this.dbLastUpdateTime = dbLastUpdateTime;
	}

	public Map<String, Long> getQueryExecutionCache() {
		return queryExecutionCache;
	}

	public void setQueryExecutionCache(Map<String, Long> queryExecutionCache) {
		this.queryExecutionCache = queryExecutionCache;
	}

	public Map<String, Long> getTraceQueryExecutionCache() {
		return traceQueryExecutionCache;
	}

	public void setTraceQueryExecutionCache(Map<String, Long> traceQueryExecutionCache) {
		this.traceQueryExecutionCache = traceQueryExecutionCache;
	}

	/**
	 * Returns an empty string when there is no info schema.
	 */
	public String printDbConnectionDetails() {
		String dbConnectionDetails = "";
		if (dbInfoSchema != null) {
			dbConnectionDetails = dbInfoSchema.getDBConnectionDetails();
		}
		return dbConnectionDetails;
	}
}
