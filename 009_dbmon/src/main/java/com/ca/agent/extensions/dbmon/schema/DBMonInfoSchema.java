/*
 * Carries the settings for one monitored database: connection target, credentials, key-pair and
 * warehouse fields, polling intervals, groups, container names and flags for the trace and query
 * views. DBMonMetricContextFactory reads getDbSchemaType to pick the matching DBMonDetailsSchema,
 * and reads getDatabaseType and getPort to tag the metric root path. Most members are plain
 * accessors; the two comma-list setters, setInsecureMode and getDBConnectionDetails hold the logic
 * worth noting.
 */
package com.ca.agent.extensions.dbmon.schema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBMonInfoSchema {
	private String databaseType;
	private String hostName;
	/**
	 * Primitive, so an unset port reads as 0, and 0 then appears as the port in the connection
	 * details and the port attribute.
	 */
	private int port;
	private String executionCount;
	/**
	 * Both intervals are Integer, so null means not configured; callers must check for null before
	 * unboxing.
	 */
	private Integer queryInterval;
	private Integer traceInterval;
	private String instanceName;
	private String authType;
	private String userName;

	private String password;
	private String schemaName;
	private DBMonSchemaType dbSchemaType;
	/**
	 * Starts as an empty map, while groups and pdbs stay null until set.
	 */
	private Map<String,String> tempDelete = new HashMap<String, String>();
	private List<String> groups;
	private List<String> pdbs;
	private String accountIdentifierHost,privateKey,warehouseName,roleName, privateKeyPassPhrase;
	private boolean insecureMode;
	private String extensionDirectory;
	private String authenticationScheme;

	private boolean dbSnapsotTracesEnabled;

	private boolean showExplainPlan;
	private boolean showTableScanQueries;
	private boolean showBlockingQueries;
	private String fullTableScanMinRowCount;

	public List<String> getGroups() {
		return groups;
	}
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	/**
	 * Splits on commas and trims each part, so "a, b ,c" gives [a, b, c]. String.split drops
	 * trailing empty parts, so "a,b," gives [a, b], but an empty string yields one empty entry. A
	 * null argument leaves the earlier value in place. Arrays.asList returns a fixed-size list, so
	 * adding or removing through getGroups throws UnsupportedOperationException.
	 */
	public void setGroups(String groups) {
		if (groups != null) {
			String[] g = groups.split(",");
			for(int i = 0; i < g.length; i++) {
				g[i] = g[i].trim();
			}
			this.groups = Arrays.asList(g);
		}
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userNames) {
		this.userName = userNames;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getDatabaseType() {
		return databaseType;
	}
	
	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getInstanceName() {
		return instanceName;
	}
	
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public Map<String, String> getTempDelete() {
		return tempDelete;
	}

	public void setTempDelete(Map<String, String> tempDelete) {
		this.tempDelete = tempDelete;
	}

	public void setExtensionDirectory(String extensionDirectory) {
		this.extensionDirectory = extensionDirectory;
	}

	public String getExtensionDirectory() {
		return this.extensionDirectory;
	}

	public Integer getQueryInterval() {
		return queryInterval;
	}

	public void setQueryInterval(Integer queryInterval) {
		this.queryInterval = queryInterval;
	}

	public Integer getTraceInterval() {
		return traceInterval;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public DBMonSchemaType getDbSchemaType() {
		return dbSchemaType;
	}

	public void setTraceInterval(Integer traceInterval) {
		this.traceInterval = traceInterval;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public void setDbSchemaType(DBMonSchemaType dbSchemaType) {
		this.dbSchemaType = dbSchemaType;
	}


	public boolean isDbSnapsotTracesEnabled() {
		return dbSnapsotTracesEnabled;
	}

	public void setDbSnapsotTracesEnabled(boolean dbSnapsotTracesEnabled) {
		this.dbSnapsotTracesEnabled = dbSnapsotTracesEnabled;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public List<String> getPdbs() {
		return pdbs;
	}

	/**
	 * Same split-and-trim as setGroups(String), but an empty string is skipped too. In that case
	 * pdbs keeps its earlier value, or null if it was never set, instead of holding one empty
	 * entry.
	 */
	public void setPdbs(String pdbs) {
		if (pdbs != null && !pdbs.isEmpty() &&  !pdbs.equals("")) {
			String[] g = pdbs.split(",");
			for(int i = 0; i < g.length; i++) {
				g[i] = g[i].trim();
			}
			this.pdbs = Arrays.asList(g);
		}
	}

	public String getAccountIdentifierHost() {
		return accountIdentifierHost;
	}

	public void setAccountIdentifierHost(String accountIdentifierHost) {
		this.accountIdentifierHost = accountIdentifierHost;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public void setWarehouseName(String warehouseName) {
		this.warehouseName = warehouseName;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getPrivateKeyPassPhrase() {
		return privateKeyPassPhrase;
	}

	public void setPrivateKeyPassPhrase(String privateKeyPassPhrase) {
		this.privateKeyPassPhrase = privateKeyPassPhrase;
	}

	public boolean isInsecureMode() {
		return insecureMode;
	}

	/**
	 * Takes a Boolean and unboxes it into the primitive field, so a null argument throws
	 * NullPointerException.
	 */
	public void setInsecureMode(Boolean insecureMode) {
		this.insecureMode = insecureMode;
	}

	public String getAuthenticationScheme() {
		return authenticationScheme;
	}

	public void setAuthenticationScheme(String authenticationScheme) {
		this.authenticationScheme = authenticationScheme;
	}

	public boolean isShowExplainPlan(){
		return showExplainPlan;
	}
	public void setShowExplainPlan(boolean showExplainPlan){
		this.showExplainPlan = showExplainPlan;
	}

	public String getExecutionCount() {
		return executionCount;
	}

	public void setExecutionCount(String executionCount) {
		this.executionCount = executionCount;
	}
	
	public boolean isShowTableScanQueries() {
		return showTableScanQueries;
	}
	
	public boolean isShowBlockingQueries() {
		return showBlockingQueries;
	}

	public void setShowTableScanQueries(boolean showTableScanQueries) {
		this.showTableScanQueries = showTableScanQueries;
	}
	public void setShowBlockingQueries(boolean showBlockingQueries) {
		this.showBlockingQueries = showBlockingQueries;
	}

	public String getFullTableScanMinRowCount() {
		return fullTableScanMinRowCount;
	}

	public void setFullTableScanMinRowCount(String fullTableScanMinRowCount) {
		this.fullTableScanMinRowCount = fullTableScanMinRowCount;
	}

	/**
	 * Builds a one-line summary of the connection settings. The schemaName value is labelled
	 * schemaFile, and the password, private key and passphrase fields are left out. Unset strings
	 * print as null, e.g. databaseType='null'.
	 */
	public String getDBConnectionDetails() {
		return "databaseType='" + databaseType + '\'' + ", hostName='" + hostName + '\'' + ", port=" + port + ", instanceName='" + instanceName + '\''
				+ ", userName='" + userName + '\'' + ", schemaFile='" + schemaName + '\'' + ", dbSchemaType=" + dbSchemaType;
	}
	
}
