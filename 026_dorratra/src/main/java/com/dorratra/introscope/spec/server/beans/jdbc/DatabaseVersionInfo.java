package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

/**
 * Contains meta information about the database of which an agent is monitoring.
 * This forms a subset of <code>DatabaseMetaData</code>.
 */
public class DatabaseVersionInfo implements Externalizable {

	private static final long serialVersionUID = -6515718730483149332L;
	private String fDatabaseProductName;
	private String fDatabaseProductVersion;
	private int fDatabaseMajorVersion;
	private int fDatabaseMinorVersion;
	private TableViewInfo[] fTableViewInfo;

	public DatabaseVersionInfo() {
		// for externalization
	}

	/**
	 * Constructor.
	 * @param productName The product name
	 * @param productVersion The product version
	 * @param majorVersion The major version
	 * @param minorVersion The minor version
	 * @param tableViewInfo The table view info
	 */
	public DatabaseVersionInfo(final String productName, final String productVersion, int majorVersion, int minorVersion, final TableViewInfo[] tableViewInfo)  {
		this.fDatabaseProductName	= productName;
		this.fDatabaseProductVersion= productVersion;
		this.fDatabaseMajorVersion	= majorVersion;
		this.fDatabaseMinorVersion	= minorVersion;
		this.fTableViewInfo			= tableViewInfo;
	}

	/**
	 *	Returns the database major version.
	 *	@return The database major version.
	 *	@throws SQLException
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		// Declared SQLException is never thrown here; the value comes from the constructor or from
		// readExternal.
		return this.fDatabaseMajorVersion;
	}

	/**
	 *	Returns the database minor version.
	 *	@return The database minor version.
	 *	@throws SQLException
	 */
	public int getDatabaseMinorVersion() throws SQLException {
		return this.fDatabaseMinorVersion;
	}

	/**
	 *	Returns the database product name.
	 * 	@return The database product name.
	 *	@throws SQLException
	 */
	public String getDatabaseProductName() throws SQLException {
		return this.fDatabaseProductName;
	}

	/**
	 * Returns the maximum number of tables in a select statement, always <code>1</code>.
	 * @return <code>1</code>
	 * @throws SQLException
	 */
	public int getMaxTablesInSelect() throws SQLException {
		// Fixed at 1 whatever database is described.
		return 1;
	}

	/**
	 * Does the database ignore data definition in transactions.
	 * @return True
	 * @throws SQLException
	 */
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		// Always true, independent of the stored database information.
		return true;
	}

	/**
	 * Returns the database product version.
	 * 	@return The database product version.
	 *	@throws SQLException
	 */
	public String getDatabaseProductVersion() throws SQLException {
		return this.fDatabaseProductVersion;
	}

	public TableViewInfo[] getTableViewInfo() {
		return this.fTableViewInfo;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Product name and version must be non-null for writeUTF. The table view array goes
		// through writeObject and may be null.
		out.writeUTF(this.fDatabaseProductName);
		out.writeUTF(this.fDatabaseProductVersion);
		out.writeInt(this.fDatabaseMajorVersion);
		out.writeInt(this.fDatabaseMinorVersion);
		out.writeObject(this.fTableViewInfo);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the same order writeExternal writes.
		this.fDatabaseProductName = in.readUTF();
		this.fDatabaseProductVersion = in.readUTF();
		this.fDatabaseMajorVersion = in.readInt();
		this.fDatabaseMinorVersion = in.readInt();
		this.fTableViewInfo = (TableViewInfo[]) in.readObject();
	}
}
