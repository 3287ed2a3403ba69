/*
 * Reads an extension's bundle.properties and a named JSON schema file from its config folder. It
 * turns each monitored profile, and each version listed for it, into a DBMonInfoSchema added to
 * dbMonitorSchema, and loads the matching metric schema into metricsSchemaMap. Every lookup goes
 * through getProperty, so an APMENV_ environment variable can override the file. For SQL Server
 * and Oracle profiles with snapshots on, trace mappings are pruned, and Oracle CDB schemas with a
 * pdbs list get a PDB name filter spliced into their queries. initialize passes both fields to
 * DBMonMetricContextFactory, and both fields keep whatever earlier calls added.
 */
package com.ca.agent.extensions.dbmon.schema;

import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.helper.FileHelper;
import com.google.gson.Gson;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static com.ca.agent.extensions.dbmon.DBMonMetricsContext.DBMON_MODULE;

public class DBMonSchemaInitializer {

    /**
     * Profile keys take the form prefix + alias + PROFILES + profile + field; alias "mssql" and
     * profile "prod" give introscope.agent.dbmonitor.mssql.profiles.prod.hostName.
     */
    public static final String INTROSCOPE_AGENT_DBMONITOR = "introscope.agent.dbmonitor.";
    public static final String PROFILES = ".profiles.";

    /**
     * Forced as the port whenever accountIdentifierHost is set, replacing any configured port.
     */
    private static final int HTTPS_PORT = 443;
    /**
     * Port given to SQL Server profiles that set none.
     */
    public static final int DEFAULT_PORT = 1433;

    private final IAgent agent;
    private final IModuleFeedbackChannel logger;
    private final DBMonMetricContextFactory dbMetricContextFactory = new DBMonMetricContextFactory();

    /**
     * One parsed metric schema per database type and schema name; the first profile to load a key
     * shapes it, and later profiles with the same key reuse it unchanged.
     */
    private Map<DBMonSchemaType, DBMonDetailsSchema> metricsSchemaMap = new HashMap<DBMonSchemaType, DBMonDetailsSchema>();
    /**
     * Collects the DBMonInfoSchema of every profile and version across the loop, including
     * profiles whose metric file is not found.
     */
    private DBMonSchema dbMonitorSchema = new DBMonSchema();

    private final FileHelper fileHelper = new FileHelper();
    private static final String CONFIG_DIRECTORY = "config";
    public static final String DEFAULT_HOST_NAME = "localhost";
    /**
     * SAP HANA profiles get this when neither instanceName nor serviceName is set.
     */
    private static final String DEFAULT_INSTANCE = "Default_Instance";
    public static final String SAP_HANA_DEFAULT_PORT = "39017";

    public DBMonSchemaInitializer(IAgent agent) {
        this.agent = agent;
        this.logger = agent.IAgent_getModuleFeedback();
    }

    /**
     * Any exception thrown during setup is logged here, not rethrown, and the factory still runs
     * on whatever was collected before the failure. Profiles handled before a failing one are
     * therefore kept.
     */
    public List<DBMonMetricsContext> initialize(ExtendedFile extensionDir, String schemaFile) {
        String extensionPath = extensionDir.getAbsolutePath();
        try {
            initializeDBMonitorExtension(extensionPath, schemaFile);
        } catch (Exception exe) {
            logger.error(DBMON_MODULE, "Unable to initialize DBMonitor extension:" + extensionDir.getName(), exe);
        }

        return dbMetricContextFactory.createDbContext(agent, dbMonitorSchema, metricsSchemaMap);
    }

    /**
     * Substring checks on the type name; only these types get the explain-plan flag and trace
     * pruning.
     */
    private boolean isAuthenticDB(String databaseType) {
        boolean isSQLServerDB = databaseType.contains("SQL_SERVER_DB");
        boolean isOracleDB = databaseType.contains("ORACLE_DB");
        boolean isOracleRACDB = databaseType.contains("ORACLE_RAC_DB");
        return isSQLServerDB ||
                isOracleDB ||
                isOracleRACDB;
    }

    /**
     * The named schema file is parsed only for its database name and alias; the alias forms every
     * property key read below.
     */
    private void initializeDBMonitorExtension(String extensionDirectory, String schemaFileName) throws IOException {
        Properties prop = fileHelper.getPropertiesFromFile(extensionDirectory + File.separator + "bundle.properties");
        String schemaFile = extensionDirectory + File.separator + CONFIG_DIRECTORY + File.separator + schemaFileName;
        Gson gson = new Gson();
        String jsonFile = fileHelper.readFileAsString(schemaFile);

        DBMonDetailsSchema metricsSchema = gson.fromJson(jsonFile, DBMonDetailsSchema.class);
        String databaseType = metricsSchema.getDatabaseName();
        String databaseNameAlias = metricsSchema.getDatabaseNameAlias();
        String monitoredDatabases = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".profiles");
        // No profiles means nothing is added, and initialize then builds contexts from empty
        // collections.
        if (monitoredDatabases == null || monitoredDatabases.trim().isEmpty()) {
            logger.info(DBMON_MODULE, "No database selected for monitoring in extension folder:" + extensionDirectory + ". Property 'introscope.agent.dbmonitor." + databaseNameAlias + ".profiles' is empty !!!");
            return;
        }

        // Both intervals are read once and shared by every profile and version of this extension.
        Integer queryInterval = getQueryInterval(databaseNameAlias, prop);
        Integer traceInterval = getTraceInterval(databaseNameAlias, prop);

        // Entries are trimmed but not filtered, so "a, b" gives profiles "a" and "b".
        for (String db : monitoredDatabases.trim().split(",")) {
            db = db.trim();
            String hostName = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".hostName");
            String port = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".port");
            String instanceName = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".instanceName");
            String serviceName = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".serviceName");
            String userName = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".userName");
            String password = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".password");
            String version = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".version");
            String accountIdentifierHost = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".accountIdentifierHost");
            String privateKey = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".privateKey");
            String warehouseName = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".warehouseName");
            String roleName = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".roleName");
            String privateKeyPassPhrase = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".privateKeyPassPhrase");
            String insecureMode = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".insecureMode");
            String authenticationScheme = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".authenticationScheme");
            String authType = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".authType");
            List<String> schemasList = new ArrayList<String>();


            if(version !=null && !version.isEmpty()){
                // a comma-separated version list selects several schema versions
                String[] schemas = version.split(",");
                schemasList.addAll( Arrays.asList(schemas));
            } else {
                // Without a version, the schema name is the file name minus its last five
                // characters, so "sqlserver.json" gives "sqlserver".
                schemasList.add(schemaFileName.substring(0,schemaFileName.length()-5));
             }

            String groups = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".groups");

            // A service name, when set, takes the place of the instance name.
            if(serviceName !=null && !serviceName.isEmpty()){
                instanceName = serviceName;
            }

            String pdbs = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + PROFILES + db + ".pdbs");

            // Each version entry gets its own DBMonInfoSchema, and all of them share the profile's
            // connection settings.
            for (String schemaName:schemasList) {
                DBMonInfoSchema schema = new DBMonInfoSchema();
                schema.setDatabaseType(databaseType);
                schema.setQueryInterval(queryInterval);
                schema.setTraceInterval(traceInterval);

                // SAP HANA defaults are written back into the loop locals, so later versions of
                // the same profile see them already filled.
                if (databaseType.contains("SAP_HANA_DB")) {
                    if (null == hostName || hostName.isEmpty()) {
                        hostName = DEFAULT_HOST_NAME;
                        logger.debug(DBMON_MODULE, "Assigned Default Host: " + hostName);
                    }

                    if (null == instanceName || instanceName.isEmpty()) {
                        instanceName = DEFAULT_INSTANCE;
                        logger.debug(DBMON_MODULE, "Assigned Default Instance Name: " + instanceName);
                    }

                    if (null == port || port.isEmpty()) {
                        port = SAP_HANA_DEFAULT_PORT;
                        logger.debug(DBMON_MODULE, "Assigned Default Port: " + port);
                    }
                }
                // Overwritten below when accountIdentifierHost is set.
                schema.setHostName(hostName);

                // SQL Server without a port gets 1433. For other types, a null or blank port leaves
                // the port unset. A non-numeric port makes Integer.parseInt throw, which ends
                // the whole extension's setup in initialize's catch.
                if (databaseType.contains("SQL_SERVER_DB") &&
                        (null == port || port.isEmpty())) {
                    schema.setPort(DEFAULT_PORT);
                    logger.debug(DBMON_MODULE, "Assigned Default Port: " + DEFAULT_PORT);
                } else if (null != port && !port.trim().isEmpty()) {
                    schema.setPort(Integer.parseInt(port.trim()));
                }

                schema.setInstanceName(instanceName);
                schema.setUserName(userName);
                schema.setPassword(password);
                schema.setPrivateKey(privateKey);
                schema.setWarehouseName(warehouseName);
                schema.setRoleName(roleName);
                // A role name replaces the instance name set just above.
                if (!StringUtils.isEmpty(roleName)) {
                    schema.setInstanceName(roleName);
                }
                schema.setPrivateKeyPassPhrase(privateKeyPassPhrase);
                // True only for "true" in any case; a missing value gives false.
                schema.setInsecureMode(Boolean.valueOf(insecureMode));
                schema.setAccountIdentifierHost(accountIdentifierHost);
                // This comes after the port is set, so an account host always wins with port 443.
                if (!StringUtils.isEmpty(accountIdentifierHost)) {
                    schema.setHostName(accountIdentifierHost);
                    schema.setPort(HTTPS_PORT);
                }
                if (!StringUtils.isEmpty(authenticationScheme)) {
                    schema.setAuthenticationScheme(authenticationScheme);
                }
                if (!StringUtils.isEmpty(authType)) {
                    schema.setAuthType(authType);
                }
                schema.setExtensionDirectory(extensionDirectory);
                // Set before initializeDBMetricsSchema, which reads this flag to decide whether to
                // prune trace mappings.
                schema.setDbSnapsotTracesEnabled(isDbTracesEnabled(databaseNameAlias, prop));
                // The explain-plan flag is set only for these types, and the table-scan and
                // blocking flags only for SQL Server.
                if (isAuthenticDB(databaseType)) {
                    schema.setShowExplainPlan(isShowExplainPlan(databaseNameAlias, prop));
                    if (databaseType.contains("SQL_SERVER_DB")) {
                        schema.setShowTableScanQueries(isShowTableScanQueries(databaseNameAlias, prop));
                        schema.setShowBlockingQueries(isShowBlockingQueries(databaseNameAlias, prop));
                    }
                }
                // The execution count is set only for SQL Server with snapshots on, and defaults
                // to "0".
                if (databaseType.contains("SQL_SERVER_DB") && isDbTracesEnabled(databaseNameAlias, prop)) {
                    String executionCount = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.executionCount");
                    if (null == executionCount || executionCount.isEmpty()) {
                        executionCount = "0";
                    }
                    schema.setExecutionCount(executionCount);
                }
                // For SQL Server, a missing threshold falls back to 100000 rows.
                if (databaseType.contains("SQL_SERVER_DB")) {
                    String fullTableScanMinRowCount = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.fullTableScanMinRowCount");
                    if (null == fullTableScanMinRowCount || fullTableScanMinRowCount.isEmpty()) {
                        fullTableScanMinRowCount = "100000";
                    }
                    schema.setFullTableScanMinRowCount(fullTableScanMinRowCount);
                }
                schema.setGroups(groups);
                // Trimming lets "v1, v2" work; the trimmed name is also half of the
                // metricsSchemaMap key.
                schema.setSchemaName(schemaName.trim());
                schema.setDbSchemaType(new DBMonSchemaType(schema.getDatabaseType(),schema.getSchemaName()));
                if(null != pdbs && !pdbs.isEmpty()) {
                    schema.setPdbs(pdbs);
                }
                // The profile is listed before its metric file is looked up, so it stays listed
                // even if that file is missing.
                dbMonitorSchema.getDatabases().add(schema);
                logger.info(DBMON_MODULE, "Loading metrics for schema name: " + schema.getSchemaName());
                // An IOException here propagates to initialize and stops all remaining profiles.
                initializeDBMetricsSchema(schema, extensionDirectory);
            }

        }
    }

    /**
     * The environment variable name is the key upper-cased with dots replaced by underscores:
     * introscope.agent.dbmonitor.mssql.queryInterval becomes
     * APMENV_INTROSCOPE_AGENT_DBMONITOR_MSSQL_QUERYINTERVAL. A non-blank variable wins and is
     * trimmed. Otherwise the file value is used, and it is null when absent and returned untrimmed
     * when blank.
     */
    private String getProperty(Properties properties, String propertyName) {
        String dockerEnvPropertyName = "APMENV_" + propertyName.toUpperCase().replaceAll("\\.", "_");
        String value = System.getenv(dockerEnvPropertyName);
        if (value != null && !value.trim().isEmpty()) {
            value = value.trim();
        } else {
            value = properties.getProperty(propertyName);
            if (value != null && !value.trim().isEmpty()) {
                value = value.trim();
            }
        }

        return value;
    }


    /**
     * Defaults to 7 seconds, and an unparsable value falls back to 7. Values below 7, including
     * negatives, are kept and only produce a warning.
     */
    private Integer getQueryInterval(String databaseNameAlias, Properties properties) {
        int queryIntervalInSec = 7;
        String queryInterval = getProperty(properties, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".queryInterval");
        if (queryInterval != null && !queryInterval.isEmpty()) {
            try {
                queryIntervalInSec = Integer.parseInt(queryInterval);
                if (queryIntervalInSec < 7) {
                    logger.warn(DBMON_MODULE, "Monitoring interval is less than 7 sec. This could have performance overhead on DB.");
                }
            } catch (Exception exe) {
                logger.warn(DBMON_MODULE, "Unable to parse property introscope.agent.dbmonitor." + databaseNameAlias + ".queryInterval, value:" + queryInterval + " . Using default value 7 sec");
            }
        }

        return queryIntervalInSec;
    }

    /**
     * Same as getQueryInterval with a 30-second floor. On a parse failure the variable is still
     * 30, so the warning reports 30.
     */
    private Integer getTraceInterval(String databaseNameAlias, Properties properties) {
        int traceIntervalInSec = 30;
        String traceInterval = getProperty(properties, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".traceInterval");
        if (traceInterval != null && !traceInterval.isEmpty()) {
            try {
                traceIntervalInSec = Integer.parseInt(traceInterval);
                if (traceIntervalInSec < 30) {
                    logger.warn(DBMON_MODULE, "Monitoring interval is less than 30 sec. This could have performance overhead on DB.");
                }
            } catch (Exception exe) {
                logger.warn(DBMON_MODULE, "Unable to parse property introscope.agent.dbmonitor." + databaseNameAlias + ".traceInterval, value:" + traceInterval + " . Using default value " + traceIntervalInSec + " sec");
            }
        }

        return traceIntervalInSec;
    }

    /**
     * True only when the snapshots property is "true" in any case.
     */
    private boolean isDbTracesEnabled(String databaseNameAlias, Properties prop) {
        return Boolean.parseBoolean(getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.snapshots"));
    }

    /**
     * A missing or blank value gives false; otherwise the property is read again and parsed, and
     * anything but "true" gives false.
     */
    private boolean isShowExplainPlan(String databaseNameAlias, Properties prop) {
        String showExplainPlanProp = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.showExplainPlan");
        if (showExplainPlanProp != null && !showExplainPlanProp.trim().isEmpty()) {
            return Boolean.parseBoolean(getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.showExplainPlan"));
        }
        return false;
    }

    /**
     * Same rule as isShowExplainPlan, for the table-scan property.
     */
    private boolean isShowTableScanQueries(String databaseNameAlias, Properties prop) {
        String showTableScanQueriesProp = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.showTableScanQueries");
        if (showTableScanQueriesProp != null && !showTableScanQueriesProp.trim().isEmpty()) {
            return Boolean.parseBoolean(getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.showTableScanQueries"));
        }
        return false;
    }

    /**
     * Same rule as isShowExplainPlan, for the blocking-queries property.
     */
    private boolean isShowBlockingQueries(String databaseNameAlias, Properties prop) {
        String showBlockingQueriesProp = getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.showBlockingQueries");
        if (showBlockingQueriesProp != null && !showBlockingQueriesProp.trim().isEmpty()) {
            return Boolean.parseBoolean(getProperty(prop, INTROSCOPE_AGENT_DBMONITOR + databaseNameAlias + ".query.showBlockingQueries"));
        }
        return false;
    }

    /**
     * Removes trace mappings in place, chosen by the name of the first metric path element. With
     * explain plan on, the slow-query GenerateSnapshot mapping is dropped, and with it off the
     * ExplainPlan mapping is dropped. Table-scan and blocking mappings go when their flags are
     * off, and all other mappings stay.
     */
    private void updateSchema(DBMonDetailsSchema metricsSchema, DBMonInfoSchema profile) {
        Iterator<DBMonSQLTraceMapping> iterator = metricsSchema.getSqlTraceMappings().iterator();
        while (iterator.hasNext()) {
            DBMonSQLTraceMapping dbMonSQLTraceMapping = iterator.next();
            String metricName = dbMonSQLTraceMapping.getMetric().getMetricPath().get(0).getName();
            String traceType = dbMonSQLTraceMapping.getTraceType();
            if (metricName.equalsIgnoreCase("Top N:Top N Slow Queries")) {
                if (!profile.isShowExplainPlan() && traceType.equalsIgnoreCase("ExplainPlan")) {
                    iterator.remove();
                    logger.debug(DBMON_MODULE, "Slow queries explain plan query is removed");
                } else if (profile.isShowExplainPlan() && traceType.equalsIgnoreCase("GenerateSnapshot")) {
                    iterator.remove();
                    logger.debug(DBMON_MODULE, "Slow queries GenerateSnapshot query is removed");
                }
            } else if (metricName.equalsIgnoreCase("Top N:Top 5 TableScanQueries")) {
                if (!profile.isShowTableScanQueries()) {
                    iterator.remove();
                    logger.debug(DBMON_MODULE, " FullTableScan Queries query is removed");
                }
            } else if (metricName.equalsIgnoreCase("Top N:Top 5 BlockingQueries")) {
                if (!profile.isShowBlockingQueries()) {
                    iterator.remove();
                    logger.debug(DBMON_MODULE, " Blocking Queries query is removed");
                }
            }
        }
    }

    /**
     * Looks first for config/<schema>.json and then for config/schema<schema>.json; schema "2019"
     * tries "2019.json" and then "schema2019.json". The file is parsed and adjusted only when its
     * key is not yet in metricsSchemaMap.
     */
    private void initializeDBMetricsSchema(DBMonInfoSchema profile, String extensionPath) throws IOException {
        String dbMonitorMetricFile = extensionPath + File.separator + CONFIG_DIRECTORY + File.separator + profile.getSchemaName() + ".json";
        boolean check = new File(dbMonitorMetricFile).exists();

        if (!check) {
            //checking for previous schema versions.
            String olderVersionFileName = extensionPath + File.separator + CONFIG_DIRECTORY + File.separator + "schema" + profile.getSchemaName() + ".json";
            boolean checkIfOldVersion = new File(olderVersionFileName).exists();
            if (checkIfOldVersion) {
                dbMonitorMetricFile = olderVersionFileName;
                check = true;
                logger.info(DBMON_MODULE, "Using previous schema version file: " + dbMonitorMetricFile);
            } else {
                logger.error(DBMON_MODULE, "Unable to find other schema version file: " + olderVersionFileName);
            }
        }
        if (check) {
            if (!metricsSchemaMap.containsKey(profile.getDbSchemaType())) {
                logger.info("Loading metric schema from file: " + dbMonitorMetricFile);
                String jsonFile = fileHelper.readFileAsString(dbMonitorMetricFile);
                Gson gson = new Gson();
                DBMonDetailsSchema metricsSchema = gson.fromJson(jsonFile, DBMonDetailsSchema.class);
                if (isAuthenticDB(metricsSchema.getDatabaseName()) && profile.isDbSnapsotTracesEnabled()) {
                    updateSchema(metricsSchema, profile);
                }
                // Needs a type starting with ORACLE in any case, a schema name containing "CDB" in
                // that exact case, and a pdbs value.
                if(profile.getDatabaseType().toUpperCase().startsWith("ORACLE") && profile.getSchemaName().contains("CDB") && profile.getPdbs() != null) {
                    logger.info("Updating queries for Oracle multitenancy");
                    modifyQueryWithPDBs(profile, metricsSchema);
                }
                metricsSchemaMap.put(profile.getDbSchemaType(), metricsSchema);
            }
        } else {
            logger.error(DBMON_MODULE, "Wrong value given for the property - version for the profile - " +
                    profile.getDatabaseType() + ":" + profile.getHostName() + ":" + profile.getInstanceName() + ":" + profile.getPort());
            logger.error(DBMON_MODULE, "Unable to find schema version file: " + dbMonitorMetricFile);

        }
    }

    /**
     * Builds the filter text from the pdbs list: ["PDB1","PDB2"] gives ".pdb_name IN
     * ('PDB1','PDB2') ". An empty list throws at get(size - 1).
     */
    private void modifyQueryWithPDBs(DBMonInfoSchema profile, DBMonDetailsSchema metricsSchema) {
        if(profile.getPdbs() != null) {
            List<String> pdbsInBundle = profile.getPdbs();
            StringBuffer appendPDBS = new StringBuffer(".pdb_name IN (");
            for (int i = 0; i < pdbsInBundle.size() - 1; i++) {
                appendPDBS = appendPDBS.append("'" + pdbsInBundle.get(i) + "',");
            }
            appendPDBS = appendPDBS.append("'" + pdbsInBundle.get(pdbsInBundle.size() - 1) + "') ");

            // Every metric of every SQL mapping is checked; updateQuery rewrites the mapping's
            // query in place.
            for (DBMonSQLMetricMapping sqlMetricMapping : metricsSchema.getSqlMetricMappings()) {
                for (DBMonMetrics dbMonMetrics : sqlMetricMapping.getMetrics()) {
                    updateQuery(dbMonMetrics, sqlMetricMapping, appendPDBS);
                }
            }
        }
    }

    /**
     * Acts only on the first metric path whose name contains "$.resultSet[*].PDB_NAME". The filter
     * goes before the first GROUP BY after the last WHERE, else before ORDER BY, else at the end.
     * The alias is the token after V$PDBS or DBA_PDBS following the last FROM. For "FROM V$PDBS p
     * WHERE x=1 ORDER BY 1" with ['A'], " AND p.name IN ('A') " goes before ORDER BY.
     */
    private void updateQuery(DBMonMetrics dbMonMetrics, DBMonSQLMetricMapping sqlMetricMapping, StringBuffer appendPDBS) {
        for (DBMonMetricPath dbMonMetricPath : dbMonMetrics.getMetricPath()) {
            if (dbMonMetricPath.getName().contains("$.resultSet[*].PDB_NAME")) {
                String query = sqlMetricMapping.getQuery();
                int lastIndexOfWHERE = query.toUpperCase().lastIndexOf("WHERE");
                int groupByIndex = query.toUpperCase().indexOf("GROUP BY", lastIndexOfWHERE);
                int orderByIndex = query.toUpperCase().indexOf("ORDER BY", lastIndexOfWHERE);
                int endIndex = groupByIndex != -1 ? groupByIndex : orderByIndex;

                String appendPDBSStr = appendPDBS.toString();
                if (sqlMetricMapping.getQuery().contains("V$PDBS")) {
                    String alias_name_of_V$PDBS_in_query = query.substring(query.indexOf("V$PDBS", query.toUpperCase().lastIndexOf("FROM"))).split(" |\\,",3)[1];
                    appendPDBSStr = " AND " + alias_name_of_V$PDBS_in_query + appendPDBSStr;
                    appendPDBSStr = appendPDBSStr.replace("pdb_name", "name");
                }
                else {
                    String alias_name_of_DBA_PDBS_in_query = query.substring(query.indexOf("DBA_PDBS", query.toUpperCase().lastIndexOf("FROM"))).split(" |\\,",3)[1];
                    appendPDBSStr = " AND " + alias_name_of_DBA_PDBS_in_query + appendPDBSStr;
                }

                // Skipping a query that already holds the clause keeps several metrics of one
                // mapping from adding it twice.
                if(!query.contains(appendPDBSStr)) {
                if (endIndex == -1) {
                    query = query.concat(appendPDBSStr);
                } else {
                    query = query.substring(0, endIndex).concat(appendPDBSStr).concat(query.substring(endIndex));
                }
                sqlMetricMapping.setQuery(query);
                }
                break;
            }
        }
    }

    public IAgent getAgent() {
        return agent;
    }

    /**
     * Returns the live map, which later initialize calls keep filling.
     */
    public Map<DBMonSchemaType, DBMonDetailsSchema> getMetricsSchemaMap() {
        return metricsSchemaMap;
    }


    /**
     * Replacing the map before initialize makes initialize fill the given map instead.
     */
    public void setMetricsSchemaMap(Map<DBMonSchemaType, DBMonDetailsSchema> metricsSchemaMap) {
        this.metricsSchemaMap = metricsSchemaMap;
    }

    public void setDBMonitorSchema(DBMonSchema dbMonitorSchema) {
        this.dbMonitorSchema = dbMonitorSchema;
    }

    public DBMonSchema getDBMonitorSchema() {
        return dbMonitorSchema;
    }
}
