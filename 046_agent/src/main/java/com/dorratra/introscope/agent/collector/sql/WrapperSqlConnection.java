package com.dorratra.introscope.agent.collector.sql;

import com.dorratra.introscope.agent.collector.RemoteTracerWrapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connection of a remote probe's SQL call: its database URL and metadata, and the statements
 * made on it, which carry the probe's call.
 */
public class WrapperSqlConnection implements Connection {

	private final String fURL;
	private final DatabaseMetaData fMetaData;
	private final RemoteTracerWrapper fWrapper;
	private volatile boolean fClosed;

	public WrapperSqlConnection(String url, DatabaseMetaData metaData, RemoteTracerWrapper wrapper) {
		fURL = url;
		fMetaData = metaData;
		fWrapper = wrapper;
	}

	/**
	 * A statement that stands for the probe's call on this connection.
	 */
	public Statement createStatement() throws SQLException {
		return new WrapperSqlStatement(this, fWrapper);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return fMetaData;
	}

	public void close() throws SQLException {
		fClosed = true;
	}

	public boolean isClosed() throws SQLException {
		return fClosed;
	}

	public String toString() {
		return "WrapperSqlConnection [" + fURL + "]";
	}

	// Not available for a remote probe's connection
	public java.sql.PreparedStatement prepareStatement(String arg0) throws java.sql.SQLException { return null; }
	public java.sql.CallableStatement prepareCall(String arg0) throws java.sql.SQLException { return null; }
	public String nativeSQL(String arg0) throws java.sql.SQLException { return null; }
	public void setAutoCommit(boolean arg0) throws java.sql.SQLException {}
	public boolean getAutoCommit() throws java.sql.SQLException { return false; }
	public void commit() throws java.sql.SQLException {}
	public void rollback() throws java.sql.SQLException {}
	public void setReadOnly(boolean arg0) throws java.sql.SQLException {}
	public boolean isReadOnly() throws java.sql.SQLException { return false; }
	public void setCatalog(String arg0) throws java.sql.SQLException {}
	public String getCatalog() throws java.sql.SQLException { return null; }
	public void setTransactionIsolation(int arg0) throws java.sql.SQLException {}
	public int getTransactionIsolation() throws java.sql.SQLException { return 0; }
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException { return null; }
	public void clearWarnings() throws java.sql.SQLException {}
	public java.sql.Statement createStatement(int arg0, int arg1) throws java.sql.SQLException { return null; }
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws java.sql.SQLException { return null; }
	public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2) throws java.sql.SQLException { return null; }
	public java.util.Map<String, Class<?>> getTypeMap() throws java.sql.SQLException { return null; }
	public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws java.sql.SQLException {}
	public void setHoldability(int arg0) throws java.sql.SQLException {}
	public int getHoldability() throws java.sql.SQLException { return 0; }
	public java.sql.Savepoint setSavepoint() throws java.sql.SQLException { return null; }
	public java.sql.Savepoint setSavepoint(String arg0) throws java.sql.SQLException { return null; }
	public void rollback(java.sql.Savepoint arg0) throws java.sql.SQLException {}
	public void releaseSavepoint(java.sql.Savepoint arg0) throws java.sql.SQLException {}
	public java.sql.Statement createStatement(int arg0, int arg1, int arg2) throws java.sql.SQLException { return null; }
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException { return null; }
	public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException { return null; }
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1) throws java.sql.SQLException { return null; }
	public java.sql.PreparedStatement prepareStatement(String arg0, int[] arg1) throws java.sql.SQLException { return null; }
	public java.sql.PreparedStatement prepareStatement(String arg0, String[] arg1) throws java.sql.SQLException { return null; }
	public java.sql.Clob createClob() throws java.sql.SQLException { return null; }
	public java.sql.Blob createBlob() throws java.sql.SQLException { return null; }
	public java.sql.NClob createNClob() throws java.sql.SQLException { return null; }
	public java.sql.SQLXML createSQLXML() throws java.sql.SQLException { return null; }
	public boolean isValid(int arg0) throws java.sql.SQLException { return false; }
	public void setClientInfo(String arg0, String arg1) throws java.sql.SQLClientInfoException {}
	public void setClientInfo(java.util.Properties arg0) throws java.sql.SQLClientInfoException {}
	public String getClientInfo(String arg0) throws java.sql.SQLException { return null; }
	public java.util.Properties getClientInfo() throws java.sql.SQLException { return null; }
	public java.sql.Array createArrayOf(String arg0, Object[] arg1) throws java.sql.SQLException { return null; }
	public java.sql.Struct createStruct(String arg0, Object[] arg1) throws java.sql.SQLException { return null; }
	public void setSchema(String arg0) throws java.sql.SQLException {}
	public String getSchema() throws java.sql.SQLException { return null; }
	public void abort(java.util.concurrent.Executor arg0) throws java.sql.SQLException {}
	public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws java.sql.SQLException {}
	public int getNetworkTimeout() throws java.sql.SQLException { return 0; }
	public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException { return null; }
	public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException { return false; }
}
