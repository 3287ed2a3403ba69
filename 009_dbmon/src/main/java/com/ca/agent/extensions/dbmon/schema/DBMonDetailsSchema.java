/*
 * Groups what is configured for one kind of database schema: name, alias, secondary database name,
 * JDBC URL, driver, cluster flag, and three lists of SQL mappings for metrics, traces and
 * attributes. DBMonMetricContextFactory looks an instance up by schema type and hands it, with the
 * matching DBMonInfoSchema, to each new metrics context. All three lists start empty.
 */
package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.List;

public class DBMonDetailsSchema {
	private String databaseName;
	private String databaseNameAlias;
	private String slaveDatabaseName;
	private String jdbcUrl;
	private String driverName;
	private boolean isCluster;
	/**
	 * The add methods append to whatever list is current. After a setter, that is the caller's own
	 * list, so additions show up there too. If a setter stored null, the next add throws
	 * NullPointerException.
	 */
	private List<DBMonSQLMetricMapping> sqlMetricMappings = new ArrayList<DBMonSQLMetricMapping>();
	private List<DBMonSQLTraceMapping> sqlTraceMappings = new ArrayList<DBMonSQLTraceMapping>();
	private List<DBMonSQLAttributeMapping> sqlAttributeMappings = new ArrayList<DBMonSQLAttributeMapping>();
	
	public List<DBMonSQLMetricMapping> getSqlMetricMappings() {
		return sqlMetricMappings;
	}
	
	public void setSqlMetricMappings(List<DBMonSQLMetricMapping> sqlMetricMappings) {
		this.sqlMetricMappings = sqlMetricMappings;
	}
	
	public void addSQLMetricMapping(DBMonSQLMetricMapping sqlMetricMapping) {
		this.sqlMetricMappings.add(sqlMetricMapping);
	}
	
	public List<DBMonSQLTraceMapping> getSqlTraceMappings() {
		return sqlTraceMappings;
	}
	public void setSqlTraceMappings(List<DBMonSQLTraceMapping> sqlTraceMappings) {
		this.sqlTraceMappings = sqlTraceMappings;
	}
	public void addSqlTraceMapping(DBMonSQLTraceMapping dbMonSQLTraceMapping) {
		this.sqlTraceMappings.add(dbMonSQLTraceMapping);
	}

	
	public String getDatabaseName() {
		return databaseName;
	}
	
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	
	public String getDatabaseNameAlias() {
		return databaseNameAlias;
	}
	
	public void setDatabaseNameAlias(String databaseNameAlias) {
		this.databaseNameAlias = databaseNameAlias;
	}
	
	public String getSlaveDatabaseName() {
		return slaveDatabaseName;
	}
	
	public void setSlaveDatabaseName(String slaveDatabaseName) {
		this.slaveDatabaseName = slaveDatabaseName;
	}
	
	public String getJdbcUrl() {
		return jdbcUrl;
	}
	
	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}
	
	public String getDriverName() {
		return driverName;
	}
	
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public boolean isCluster() {
		return isCluster;
	}

	public void setCluster(boolean isCluster) {
		this.isCluster = isCluster;
	}

	/**
	 * Unlike the other two lists, attribute mappings have no add method; they can only be replaced
	 * whole or changed through the returned list.
	 */
	public List<DBMonSQLAttributeMapping> getSqlAttributeMappings() {
		return sqlAttributeMappings;
	}

	public void setSqlAttributeMappings(List<DBMonSQLAttributeMapping> sqlAttributeMappings) {
		this.sqlAttributeMappings = sqlAttributeMappings;
	}
}
