/*
 * Answers JDBC metadata questions with fixed values, so that a driver subclass overrides only what
 * its database offers. Most capability queries return a constant. A few consult the connection
 * (read-only state, user name, type map), and a few check an argument against the one or two
 * result-set types, concurrency, holdability and isolation level that are accepted. Every listing
 * method builds its result through the rows helpers, which wrap column names, column types and row
 * arrays in an ArrayResultSet. Most listings come back with neither columns nor rows; getCatalogs,
 * getSchemas and getTables keep their standard column headings but no rows, and getTableTypes
 * holds one row.
 */
package org.quadevex.jxdbcon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;
import org.quadevex.jxutil.sql.type.DefaultLONGVARCHAR;

/**
 * Base of a driver's database metadata, for a database that only answers queries: it has no
 * transactions, procedures, keys or user defined types, its limits are unknown (0), result sets are
 * forward only or scroll insensitive and read only, and the listings it has nothing for are empty.
 * The driver overrides what its database has, such as its tables.
 */
public abstract class AbstractDatabaseMetaData implements DatabaseMetaData {

	/** the column names of getTables */
	protected static final String[] CN_TABLES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
		"TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };

	/** the column types of getTables */
	protected static final AbstractType[] CT_TABLES = { DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance,
		DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance,
		DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance };

	/** the name of the database (its URL) */
	protected final String dbName;

	/**
	 * The connection this metadata describes: every result set built here takes its type map from
	 * it, and isReadOnly, getUserName and getConnection read or return it.
	 */
	protected final AbstractConnection connection;

	/**
	 * Both arguments are kept as given; dbName later serves as both the URL and the product name.
	 */
	protected AbstractDatabaseMetaData(String dbName, AbstractConnection connection) {
		this.dbName = dbName;
		this.connection = connection;
	}

	/**
	 * @return a result set with the columns and rows
	 */
	protected final ResultSet rows(String[] names, AbstractType[] types, Object[] rows) {
		// The type map is read from the connection at each call, so a result set follows the map
		// in place when it is built. Each element of rows is itself an Object[] holding one value
		// per column, in the order of names and types (see getTableTypes).
		return new ArrayResultSet(new ConversionContext(connection.getTypeMap()), names, types, rows);
	}

	/**
	 * @return a result set with the columns and no rows
	 */
	protected final ResultSet rows(String[] names, AbstractType[] types) {
		// Keeps the given column headings but passes a zero-length row array, so a caller's first
		// next() finds nothing to read.
		return rows(names, types, new Object[0]);
	}

	/**
	 * Only this object itself can be unwrapped; there is no wrapped delegate to search.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		// Reached for any interface this class does not implement, keeping unwrap consistent with
		// isWrapperFor below.
		throw DefaultExceptions.notSupported();
	}

	public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return false;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	/**
	 * Delegates to the connection, so the answer follows the connection's current read-only
	 * setting rather than a constant.
	 */
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	/**
	 * True exactly when unwrap with the same interface would succeed.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	/**
	 * Declares that an expression combining NULL with a non-NULL value yields NULL.
	 */
	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	/**
	 * With all four sort-position queries false, the metadata states no position for NULLs in
	 * sorted results.
	 */
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return false;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return false;
	}

	/**
	 * Every pair of type codes is refused, matching the no-argument supportsConvert.
	 */
	public boolean supportsConvert(int fromType,int toType) throws SQLException {
		return false;
	}

	public boolean supportsConvert() throws SQLException {
		return false;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return false;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return false;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return false;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return false;
	}

	public boolean supportsGroupBy() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return false;
	}

	/**
	 * The only grammar level claimed.
	 */
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return false;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return false;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	/**
	 * Needs both a supported type and read-only concurrency: TYPE_SCROLL_INSENSITIVE with
	 * CONCUR_READ_ONLY gives true, while TYPE_SCROLL_INSENSITIVE with CONCUR_UPDATABLE, or
	 * TYPE_SCROLL_SENSITIVE with anything, gives false.
	 */
	public boolean supportsResultSetConcurrency(int type,int concurrency) throws SQLException {
		return supportsResultSetType(type) && ResultSet.CONCUR_READ_ONLY == concurrency;
	}

	/**
	 * Accepts only the holdability that getResultSetHoldability reports; HOLD_CURSORS_OVER_COMMIT
	 * gives false.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT == holdability;
	}

	/**
	 * Any other type code, including TYPE_SCROLL_SENSITIVE, gives false;
	 * supportsResultSetConcurrency relies on this check.
	 */
	public boolean supportsResultSetType(int type) throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY == type || ResultSet.TYPE_SCROLL_INSENSITIVE == type;
	}

	public boolean supportsSavepoints() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return false;
	}

	/**
	 * Only TRANSACTION_NONE is accepted, the same level getDefaultTransactionIsolation reports, in
	 * line with supportsTransactions being false.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		return Connection.TRANSACTION_NONE == level;
	}

	public boolean supportsTransactions() throws SQLException {
		return false;
	}

	public boolean supportsUnionAll() throws SQLException {
		return false;
	}

	public boolean supportsUnion() throws SQLException {
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	public boolean usesLocalFiles() throws SQLException {
		return false;
	}

	/**
	 * The database version is reported as 0.0 unless a subclass overrides both parts.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		return 0;
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return 0;
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_NONE;
	}

	/**
	 * Together with getDriverMinorVersion this feeds getDriverVersion, so overriding either part
	 * changes that string as well.
	 */
	public int getDriverMajorVersion() {
		return 1;
	}

	public int getDriverMinorVersion() {
		return 0;
	}

	/**
	 * Claims JDBC level 4.0 through the major and minor parts below.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 0;
	}

	/**
	 * Like each getMax method below, 0 is the JDBC value for a limit that is absent or unknown, so
	 * a caller must not read it as a cap of zero.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	/**
	 * Must agree with supportsResultSetHoldability, which accepts only this value.
	 */
	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * sqlStateSQL is the constant inherited from DatabaseMetaData stating that SQLSTATE codes
	 * follow the SQL standard rather than X/Open.
	 */
	public int getSQLStateType() throws SQLException {
		return sqlStateSQL;
	}

	/**
	 * Reported even though no catalogs are listed and no statement kind supports catalogs.
	 */
	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	/**
	 * Returns the URL given at construction, the same value as getURL.
	 */
	public String getDatabaseProductName() throws SQLException {
		return dbName;
	}

	public String getDatabaseProductVersion() throws SQLException {
		return "";
	}

	public String getDriverName() throws SQLException {
		return "jxDBCon";
	}

	/**
	 * Built from the two version parts, so as written it gives "1.0".
	 */
	public String getDriverVersion() throws SQLException {
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	/**
	 * A double quote, the character used to quote identifiers in SQL.
	 */
	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	public String getNumericFunctions() throws SQLException {
		return "";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	public String getSQLKeywords() throws SQLException {
		return "";
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	/**
	 * The character a caller puts before an underscore or percent sign in a pattern argument to
	 * match it literally; the listings here ignore their patterns, so it matters only to
	 * subclasses that honour them.
	 */
	public String getSearchStringEscape() throws SQLException {
		return "\\";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	public String getURL() throws SQLException {
		return dbName;
	}

	/**
	 * Null when the connection holds no info properties; otherwise the value under the USER key,
	 * which Properties.getProperty returns as null when it is absent.
	 */
	public String getUserName() throws SQLException {
		return null == connection.info ? null : connection.info.getProperty(InfoKeys.USER);
	}

	/**
	 * Returns the AbstractConnection given at construction, not a wrapper around it.
	 */
	public Connection getConnection() throws SQLException {
		return connection;
	}

	/**
	 * A result set with no columns and no rows; each listing below built the same way is empty for
	 * any arguments.
	 */
	public ResultSet getAttributes(String catalog,String schemaPattern,String typeNamePattern,String attributeNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getBestRowIdentifier(String catalog,String schema,String table,int scope,boolean nullable) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	/**
	 * Keeps the standard TABLE_CAT heading though no catalogs are listed.
	 */
	public ResultSet getCatalogs() throws SQLException {
		return rows(new String[] { "TABLE_CAT" }, new AbstractType[] { DefaultLONGVARCHAR.instance });
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getColumnPrivileges(String catalog,String schema,String table,String columnNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getColumns(String catalog,String schemaPattern,String tableNamePattern,String columnNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getCrossReference(String parentCatalog,String parentSchema,String parentTable,String foreignCatalog,String foreignSchema,String foreignTable) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getExportedKeys(String catalog,String schema,String table) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getFunctionColumns(String catalog,String schemaPattern,String functionNamePattern,String columnNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getFunctions(String catalog,String schemaPattern,String functionNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getImportedKeys(String catalog,String schema,String table) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getIndexInfo(String catalog,String schema,String table,boolean unique,boolean approximate) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getPrimaryKeys(String catalog,String schema,String table) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getProcedureColumns(String catalog,String schemaPattern,String procedureNamePattern,String columnNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getProcedures(String catalog,String schemaPattern,String procedureNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getPseudoColumns(String catalog,String schemaPattern,String tableNamePattern,String columnNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	/**
	 * The catalog and pattern arguments are ignored; the headings are the two JDBC ones,
	 * TABLE_SCHEM and TABLE_CATALOG, with no rows.
	 */
	public ResultSet getSchemas(String catalog,String schemaPattern) throws SQLException {
		return rows(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, new AbstractType[] { DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance });
	}

	/**
	 * Same headings and empty body as the two-argument form.
	 */
	public ResultSet getSchemas() throws SQLException {
		return rows(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, new AbstractType[] { DefaultLONGVARCHAR.instance, DefaultLONGVARCHAR.instance });
	}

	public ResultSet getSuperTables(String catalog,String schemaPattern,String tableNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getSuperTypes(String catalog,String schemaPattern,String typeNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getTablePrivileges(String catalog,String schemaPattern,String tableNamePattern) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	/**
	 * The outer array holds one row and its inner array the single TABLE_TYPE value, so callers
	 * see exactly one table type.
	 */
	public ResultSet getTableTypes() throws SQLException {
		return rows(new String[] { "TABLE_TYPE" }, new AbstractType[] { DefaultLONGVARCHAR.instance }, new Object[] { new Object[] { "VIEW" } });
	}

	/**
	 * All four filter arguments are ignored: any catalog, pattern or type list gives the ten
	 * standard headings from CN_TABLES and CT_TABLES, paired by position, with no rows until a
	 * subclass overrides this.
	 */
	public ResultSet getTables(String catalog,String schemaPattern,String tableNamePattern,String[] types) throws SQLException {
		return rows(CN_TABLES, CT_TABLES);
	}

	public ResultSet getTypeInfo() throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getUDTs(String catalog,String schemaPattern,String typeNamePattern,int[] types) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	public ResultSet getVersionColumns(String catalog,String schema,String table) throws SQLException {
		return rows(new String[0], new AbstractType[0]);
	}

	/**
	 * Row identifiers are reported as unsupported.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}
}
