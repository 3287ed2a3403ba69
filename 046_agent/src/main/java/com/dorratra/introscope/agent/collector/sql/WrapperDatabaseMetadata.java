/*
 * Answers the database metadata questions an SQL tracer asks about a remote probe's call using
 * only two inputs. The first is the reported URL, which getURL returns unchanged. The second is
 * the product name taken from the URL's second colon-separated field, which getDriverName repeats.
 * The wrapper passed in is read only to name its program in toString. Every other member answers
 * as if the database had no features and no limits, and none of them throws, although most declare
 * SQLException.
 */
package com.dorratra.introscope.agent.collector.sql;

import com.dorratra.introscope.agent.collector.RemoteTracerWrapper;

import java.sql.DatabaseMetaData;

/**
 * The database of a remote probe's SQL call as the agent's SQL tracers read it: the JDBC-style URL
 * the probe reported (e.g. "jdbc:mysql://dbhost:3306/shop") and the product named in it ("mysql").
 * Everything a remote database does not tell is absent.
 */
public class WrapperDatabaseMetadata implements DatabaseMetaData {

	/**
	 * Stored as given and may be null; getDatabaseProductName derives its answer from it on each
	 * call.
	 */
	private final String fURL;
	/**
	 * Only toString reads it, for its fProgramName; a null wrapper prints as null.
	 */
	private final RemoteTracerWrapper fWrapper;

	public WrapperDatabaseMetadata(String url, RemoteTracerWrapper wrapper) {
		fURL = url;
		fWrapper = wrapper;
	}

	public String getURL() {
		return fURL;
	}

	/**
	 * The sub-protocol of the URL, e.g. "mysql" for "jdbc:mysql://...", or null without one.
	 */
	public String getDatabaseProductName() {
		// A null URL gives a null product name, and so a null driver name.
		if (fURL == null) {
			return null;
		}
		// Splits on every colon: the URL in the class comment gives jdbc, mysql, //dbhost and
		// 3306/shop, so parts[1] is mysql. A URL of the form jdbc:oracle:thin:@db gives oracle.
		// The first field is not checked, so any text with a colon yields its second field.
		String[] parts = fURL.split(":");
		// Returns null for 'jdbc' (one field) and for 'jdbc::x' (empty second field). It also
		// returns null for 'jdbc:', since String.split drops trailing empty strings and leaves one
		// field.
		return parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
	}

	public String getDriverName() {
		// Repeats the product name, so a tracer reading either one gets the same text, such as
		// mysql.
		return getDatabaseProductName();
	}

	public String getUserName() {
		// The remote call reports no user, so this is null for every URL.
		return null;
	}

	public String toString() {
		// Prints the URL in brackets, then ' of ' and the wrapper's program name, or 'of null'
		// when no wrapper was given.
		return "WrapperDatabaseMetadata [" + fURL + "] of " + (fWrapper == null ? null : fWrapper.fProgramName);
	}

	// Not available for a remote probe's database
	public boolean allProceduresAreCallable() throws java.sql.SQLException { return false; }
	public boolean allTablesAreSelectable() throws java.sql.SQLException { return false; }
	public boolean isReadOnly() throws java.sql.SQLException { return false; }
	/**
	 * All four null-sorting answers are false together, so none of high, low, start or end is
	 * reported and where nulls sort stays unknown.
	 */
	public boolean nullsAreSortedHigh() throws java.sql.SQLException { return false; }
	public boolean nullsAreSortedLow() throws java.sql.SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws java.sql.SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws java.sql.SQLException { return false; }
	/**
	 * Product and driver versions are null, while the names above come from the URL, so a tracer
	 * gets a product without a version.
	 */
	public String getDatabaseProductVersion() throws java.sql.SQLException { return null; }
	public String getDriverVersion() throws java.sql.SQLException { return null; }
	/**
	 * The driver version numbers declare no SQLException, as in the DatabaseMetaData interface,
	 * and both are 0.
	 */
	public int getDriverMajorVersion() { return 0; }
	public int getDriverMinorVersion() { return 0; }
	public boolean usesLocalFiles() throws java.sql.SQLException { return false; }
	public boolean usesLocalFilePerTable() throws java.sql.SQLException { return false; }
	/**
	 * All eight identifier-case answers are false, so no upper, lower or mixed case storage is
	 * reported, quoted or not.
	 */
	public boolean supportsMixedCaseIdentifiers() throws java.sql.SQLException { return false; }
	public boolean storesUpperCaseIdentifiers() throws java.sql.SQLException { return false; }
	public boolean storesLowerCaseIdentifiers() throws java.sql.SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws java.sql.SQLException { return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws java.sql.SQLException { return false; }
	public boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException { return false; }
	/**
	 * The quote string, keyword and function lists, search escape and extra name characters are
	 * all null rather than empty strings, so a caller that splits or concatenates them needs a
	 * null check.
	 */
	public String getIdentifierQuoteString() throws java.sql.SQLException { return null; }
	public String getSQLKeywords() throws java.sql.SQLException { return null; }
	public String getNumericFunctions() throws java.sql.SQLException { return null; }
	public String getStringFunctions() throws java.sql.SQLException { return null; }
	public String getSystemFunctions() throws java.sql.SQLException { return null; }
	public String getTimeDateFunctions() throws java.sql.SQLException { return null; }
	public String getSearchStringEscape() throws java.sql.SQLException { return null; }
	public String getExtraNameCharacters() throws java.sql.SQLException { return null; }
	/**
	 * The SQL feature answers from here down to the outer joins, including every grammar and
	 * ANSI-92 level, are false, even supportsMinimumSQLGrammar.
	 */
	public boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException { return false; }
	public boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException { return false; }
	public boolean supportsColumnAliasing() throws java.sql.SQLException { return false; }
	public boolean nullPlusNonNullIsNull() throws java.sql.SQLException { return false; }
	public boolean supportsConvert() throws java.sql.SQLException { return false; }
	/**
	 * Returns false for every pair of types, matching the no-argument supportsConvert.
	 */
	public boolean supportsConvert(int fromType, int toType) throws java.sql.SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws java.sql.SQLException { return false; }
	public boolean supportsDifferentTableCorrelationNames() throws java.sql.SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws java.sql.SQLException { return false; }
	public boolean supportsOrderByUnrelated() throws java.sql.SQLException { return false; }
	public boolean supportsGroupBy() throws java.sql.SQLException { return false; }
	public boolean supportsGroupByUnrelated() throws java.sql.SQLException { return false; }
	public boolean supportsGroupByBeyondSelect() throws java.sql.SQLException { return false; }
	public boolean supportsLikeEscapeClause() throws java.sql.SQLException { return false; }
	public boolean supportsMultipleResultSets() throws java.sql.SQLException { return false; }
	public boolean supportsMultipleTransactions() throws java.sql.SQLException { return false; }
	public boolean supportsNonNullableColumns() throws java.sql.SQLException { return false; }
	public boolean supportsMinimumSQLGrammar() throws java.sql.SQLException { return false; }
	public boolean supportsCoreSQLGrammar() throws java.sql.SQLException { return false; }
	public boolean supportsExtendedSQLGrammar() throws java.sql.SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException { return false; }
	public boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws java.sql.SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws java.sql.SQLException { return false; }
	public boolean supportsOuterJoins() throws java.sql.SQLException { return false; }
	public boolean supportsFullOuterJoins() throws java.sql.SQLException { return false; }
	public boolean supportsLimitedOuterJoins() throws java.sql.SQLException { return false; }
	/**
	 * The schema, procedure and catalog terms and the catalog separator are null, and the catalog
	 * is not reported at the start of a name.
	 */
	public String getSchemaTerm() throws java.sql.SQLException { return null; }
	public String getProcedureTerm() throws java.sql.SQLException { return null; }
	public String getCatalogTerm() throws java.sql.SQLException { return null; }
	public boolean isCatalogAtStart() throws java.sql.SQLException { return false; }
	public String getCatalogSeparator() throws java.sql.SQLException { return null; }
	/**
	 * All ten placement answers are false, so schemas and catalogs are reported as usable in no
	 * kind of statement.
	 */
	public boolean supportsSchemasInDataManipulation() throws java.sql.SQLException { return false; }
	public boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException { return false; }
	public boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException { return false; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws java.sql.SQLException { return false; }
	public boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException { return false; }
	/**
	 * Positioned updates, select for update, stored procedures, subqueries and unions all read as
	 * unsupported.
	 */
	public boolean supportsPositionedDelete() throws java.sql.SQLException { return false; }
	public boolean supportsPositionedUpdate() throws java.sql.SQLException { return false; }
	public boolean supportsSelectForUpdate() throws java.sql.SQLException { return false; }
	public boolean supportsStoredProcedures() throws java.sql.SQLException { return false; }
	public boolean supportsSubqueriesInComparisons() throws java.sql.SQLException { return false; }
	public boolean supportsSubqueriesInExists() throws java.sql.SQLException { return false; }
	public boolean supportsSubqueriesInIns() throws java.sql.SQLException { return false; }
	public boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException { return false; }
	public boolean supportsCorrelatedSubqueries() throws java.sql.SQLException { return false; }
	public boolean supportsUnion() throws java.sql.SQLException { return false; }
	public boolean supportsUnionAll() throws java.sql.SQLException { return false; }
	/**
	 * All four answers are false, so cursors and statements are reported as not staying open
	 * across either commit or rollback.
	 */
	public boolean supportsOpenCursorsAcrossCommit() throws java.sql.SQLException { return false; }
	public boolean supportsOpenCursorsAcrossRollback() throws java.sql.SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws java.sql.SQLException { return false; }
	public boolean supportsOpenStatementsAcrossRollback() throws java.sql.SQLException { return false; }
	/**
	 * Every limit is 0; under the JDBC contract a 0 limit means no limit or an unknown one, not a
	 * maximum of zero.
	 */
	public int getMaxBinaryLiteralLength() throws java.sql.SQLException { return 0; }
	public int getMaxCharLiteralLength() throws java.sql.SQLException { return 0; }
	public int getMaxColumnNameLength() throws java.sql.SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws java.sql.SQLException { return 0; }
	public int getMaxColumnsInIndex() throws java.sql.SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws java.sql.SQLException { return 0; }
	public int getMaxColumnsInSelect() throws java.sql.SQLException { return 0; }
	public int getMaxColumnsInTable() throws java.sql.SQLException { return 0; }
	public int getMaxConnections() throws java.sql.SQLException { return 0; }
	public int getMaxCursorNameLength() throws java.sql.SQLException { return 0; }
	public int getMaxIndexLength() throws java.sql.SQLException { return 0; }
	public int getMaxSchemaNameLength() throws java.sql.SQLException { return 0; }
	public int getMaxProcedureNameLength() throws java.sql.SQLException { return 0; }
	public int getMaxCatalogNameLength() throws java.sql.SQLException { return 0; }
	public int getMaxRowSize() throws java.sql.SQLException { return 0; }
	/**
	 * Returns false, in line with getMaxRowSize reporting 0.
	 */
	public boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException { return false; }
	public int getMaxStatementLength() throws java.sql.SQLException { return 0; }
	public int getMaxStatements() throws java.sql.SQLException { return 0; }
	public int getMaxTableNameLength() throws java.sql.SQLException { return 0; }
	public int getMaxTablesInSelect() throws java.sql.SQLException { return 0; }
	public int getMaxUserNameLength() throws java.sql.SQLException { return 0; }
	/**
	 * 0 equals Connection.TRANSACTION_NONE, which agrees with supportsTransactions returning false
	 * just below.
	 */
	public int getDefaultTransactionIsolation() throws java.sql.SQLException { return 0; }
	public boolean supportsTransactions() throws java.sql.SQLException { return false; }
	/**
	 * Returns false for every isolation level passed in.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws java.sql.SQLException { return false; }
	/**
	 * Neither mixed nor data-manipulation-only transactions are reported, and data definition is
	 * reported as neither committing nor being ignored.
	 */
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws java.sql.SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException { return false; }
	/**
	 * Every catalog query returns null rather than an empty ResultSet, so calling next on a result
	 * throws NullPointerException; no query is sent anywhere.
	 */
	public java.sql.ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getSchemas() throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getCatalogs() throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getTableTypes() throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getVersionColumns(String catalog, String schema, String table) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getPrimaryKeys(String catalog, String schema, String table) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getImportedKeys(String catalog, String schema, String table) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getExportedKeys(String catalog, String schema, String table) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getTypeInfo() throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws java.sql.SQLException { return null; }
	/**
	 * The result set type, concurrency and visibility checks answer false for every type code
	 * passed in.
	 */
	public boolean supportsResultSetType(int type) throws java.sql.SQLException { return false; }
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws java.sql.SQLException { return false; }
	public boolean ownUpdatesAreVisible(int type) throws java.sql.SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws java.sql.SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws java.sql.SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws java.sql.SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws java.sql.SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws java.sql.SQLException { return false; }
	/**
	 * Change detection is false for inserts, updates and deletes alike.
	 */
	public boolean updatesAreDetected(int type) throws java.sql.SQLException { return false; }
	public boolean deletesAreDetected(int type) throws java.sql.SQLException { return false; }
	public boolean insertsAreDetected(int type) throws java.sql.SQLException { return false; }
	/**
	 * Batch updates read as unsupported, as do savepoints, named parameters, multiple open results
	 * and generated keys below.
	 */
	public boolean supportsBatchUpdates() throws java.sql.SQLException { return false; }
	/**
	 * Returns null, like the other catalog queries.
	 */
	public java.sql.ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws java.sql.SQLException { return null; }
	/**
	 * No connection stands behind this metadata, so getConnection returns null.
	 */
	public java.sql.Connection getConnection() throws java.sql.SQLException { return null; }
	public boolean supportsSavepoints() throws java.sql.SQLException { return false; }
	public boolean supportsNamedParameters() throws java.sql.SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws java.sql.SQLException { return false; }
	public boolean supportsGetGeneratedKeys() throws java.sql.SQLException { return false; }
	public java.sql.ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws java.sql.SQLException { return null; }
	public boolean supportsResultSetHoldability(int holdability) throws java.sql.SQLException { return false; }
	/**
	 * Holdability is 0, and so are the database and JDBC version numbers that follow.
	 */
	public int getResultSetHoldability() throws java.sql.SQLException { return 0; }
	public int getDatabaseMajorVersion() throws java.sql.SQLException { return 0; }
	public int getDatabaseMinorVersion() throws java.sql.SQLException { return 0; }
	public int getJDBCMajorVersion() throws java.sql.SQLException { return 0; }
	public int getJDBCMinorVersion() throws java.sql.SQLException { return 0; }
	/**
	 * Also 0, like the other numeric answers.
	 */
	public int getSQLStateType() throws java.sql.SQLException { return 0; }
	public boolean locatorsUpdateCopy() throws java.sql.SQLException { return false; }
	public boolean supportsStatementPooling() throws java.sql.SQLException { return false; }
	/**
	 * Null, not one of the RowIdLifetime constants.
	 */
	public java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getSchemas(String catalog, String schemaPattern) throws java.sql.SQLException { return null; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException { return false; }
	/**
	 * Returns false, and the client info and function catalog queries that follow return null like
	 * the other catalog queries.
	 */
	public boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException { return false; }
	public java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws java.sql.SQLException { return null; }
	public java.sql.ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws java.sql.SQLException { return null; }
	public boolean generatedKeyAlwaysReturned() throws java.sql.SQLException { return false; }
	/**
	 * unwrap returns null for any interface instead of throwing, and isWrapperFor is false even
	 * for DatabaseMetaData itself, so nothing further can be reached through this object.
	 */
	public <T> T unwrap(Class<T> iface) throws java.sql.SQLException { return null; }
	public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException { return false; }
}
