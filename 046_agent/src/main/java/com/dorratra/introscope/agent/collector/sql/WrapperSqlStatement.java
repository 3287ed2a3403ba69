package com.dorratra.introscope.agent.collector.sql;

import com.dorratra.introscope.agent.collector.RemoteTracerWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A remote probe's SQL call as the traced statement: the call's data (tracer, arguments such as the
 * query) and the connection it was made on; the probe's statement id, when it sends one, identifies
 * it.
 */
public class WrapperSqlStatement extends RemoteTracerWrapper implements Statement {

	private final Connection fConnection;
	private volatile int fStatementId = -1;
	private volatile boolean fClosed;

	public WrapperSqlStatement(Connection connection, RemoteTracerWrapper wrapper) {
		super(wrapper);
		fConnection = connection;
	}

	public Connection getConnection() throws SQLException {
		return fConnection;
	}

	public void setStatementId(int statementId) {
		fStatementId = statementId;
	}

	public int getStatementId() {
		return fStatementId;
	}

	public void close() throws SQLException {
		fClosed = true;
	}

	public boolean isClosed() throws SQLException {
		return fClosed;
	}

	// Not available for a remote probe's statement
	public java.sql.ResultSet executeQuery(String arg0) throws java.sql.SQLException { return null; }
	public int executeUpdate(String arg0) throws java.sql.SQLException { return 0; }
	public int getMaxFieldSize() throws java.sql.SQLException { return 0; }
	public void setMaxFieldSize(int arg0) throws java.sql.SQLException {}
	public int getMaxRows() throws java.sql.SQLException { return 0; }
	public void setMaxRows(int arg0) throws java.sql.SQLException {}
	public void setEscapeProcessing(boolean arg0) throws java.sql.SQLException {}
	public int getQueryTimeout() throws java.sql.SQLException { return 0; }
	public void setQueryTimeout(int arg0) throws java.sql.SQLException {}
	public void cancel() throws java.sql.SQLException {}
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException { return null; }
	public void clearWarnings() throws java.sql.SQLException {}
	public void setCursorName(String arg0) throws java.sql.SQLException {}
	public boolean execute(String arg0) throws java.sql.SQLException { return false; }
	public java.sql.ResultSet getResultSet() throws java.sql.SQLException { return null; }
	public int getUpdateCount() throws java.sql.SQLException { return 0; }
	public boolean getMoreResults() throws java.sql.SQLException { return false; }
	public void setFetchDirection(int arg0) throws java.sql.SQLException {}
	public int getFetchDirection() throws java.sql.SQLException { return 0; }
	public void setFetchSize(int arg0) throws java.sql.SQLException {}
	public int getFetchSize() throws java.sql.SQLException { return 0; }
	public int getResultSetConcurrency() throws java.sql.SQLException { return 0; }
	public int getResultSetType() throws java.sql.SQLException { return 0; }
	public void addBatch(String arg0) throws java.sql.SQLException {}
	public void clearBatch() throws java.sql.SQLException {}
	public int[] executeBatch() throws java.sql.SQLException { return null; }
	public boolean getMoreResults(int arg0) throws java.sql.SQLException { return false; }
	public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException { return null; }
	public int executeUpdate(String arg0, int arg1) throws java.sql.SQLException { return 0; }
	public int executeUpdate(String arg0, int[] arg1) throws java.sql.SQLException { return 0; }
	public int executeUpdate(String arg0, String[] arg1) throws java.sql.SQLException { return 0; }
	public boolean execute(String arg0, int arg1) throws java.sql.SQLException { return false; }
	public boolean execute(String arg0, int[] arg1) throws java.sql.SQLException { return false; }
	public boolean execute(String arg0, String[] arg1) throws java.sql.SQLException { return false; }
	public int getResultSetHoldability() throws java.sql.SQLException { return 0; }
	public void setPoolable(boolean arg0) throws java.sql.SQLException {}
	public boolean isPoolable() throws java.sql.SQLException { return false; }
	public void closeOnCompletion() throws java.sql.SQLException {}
	public boolean isCloseOnCompletion() throws java.sql.SQLException { return false; }
	public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException { return null; }
	public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException { return false; }
}
