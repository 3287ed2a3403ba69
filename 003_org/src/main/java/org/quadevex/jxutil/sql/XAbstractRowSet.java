package org.quadevex.jxutil.sql;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.math.BigDecimal;
import java.net.URL;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

/**
 * Base of the row sets: the properties that say where the rows come from (a command, run on a
 * connection to a URL or a data source found by name, as a user), the settings of the statement that
 * runs it, its parameters (kept by ParameterContainer and replayed onto the statement), and the
 * listeners told of changes. Named parameters, streams of unknown length and the JDBC 4 value kinds
 * (row ids, national character and XML values) are not supported.
 */
public abstract class XAbstractRowSet extends ParameterContainer implements RowSet {

	private String command;
	private String url;
	private String dataSourceName;
	private String username;
	private String password;
	private int type = ResultSet.TYPE_SCROLL_INSENSITIVE;
	private int concurrency = ResultSet.CONCUR_UPDATABLE;
	private boolean readOnly;
	private int maxRows;
	private int maxFieldSize;
	private int queryTimeout;
	private boolean escapeProcessing = true;
	private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
	private Map typeMap;
	private final List listeners = new ArrayList();

	protected XAbstractRowSet() {
	}

	/**
	 * @return a connection to the data source named by dataSourceName if one is set, else to the URL
	 */
	protected Connection prepareConnection() throws SQLException {
		if (null != dataSourceName) {
			try {
				DataSource ds = (DataSource) new InitialContext().lookup(dataSourceName);
				Connection conn = null == username ? ds.getConnection() : ds.getConnection(username, password);
				conn.setTransactionIsolation(transactionIsolation);
				if (null != typeMap) {
					conn.setTypeMap(typeMap);
				}
				return conn;
			} catch (NamingException e) {
				throw AbstractExceptions.wrap(e);
			}
		}
		if (null == url) {
			throw AbstractExceptions.needDSorURL();
		}
		Connection conn = null == username ? DriverManager.getConnection(url) : DriverManager.getConnection(url, username, password);
		conn.setTransactionIsolation(transactionIsolation);
		if (null != typeMap) {
			conn.setTypeMap(typeMap);
		}
		return conn;
	}

	/**
	 * @return the command prepared on the connection, with this row set's statement settings
	 */
	protected PreparedStatement prepareStatement(Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(command, type, readOnly ? ResultSet.CONCUR_READ_ONLY : concurrency);
		ps.setMaxRows(maxRows);
		ps.setMaxFieldSize(maxFieldSize);
		ps.setQueryTimeout(queryTimeout);
		ps.setEscapeProcessing(escapeProcessing);
		return ps;
	}

	/**
	 * Tells the listeners that the row set changed.
	 */
	protected void fireRowSetChanged() {
		RowSetEvent event = new RowSetEvent(this);
		Object[] snapshot;
		synchronized (listeners) {
			snapshot = listeners.toArray();
		}
		for (int i = 0; i < snapshot.length; i++) {
			((RowSetListener) snapshot[i]).rowSetChanged(event);
		}
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String cmd) throws SQLException {
		command = cmd;
	}

	public String getUrl() throws SQLException {
		return url;
	}

	public void setUrl(String url) throws SQLException {
		this.url = url;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String name) throws SQLException {
		dataSourceName = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String name) throws SQLException {
		username = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) throws SQLException {
		this.password = password;
	}

	public int getType() throws SQLException {
		return type;
	}

	public void setType(int type) throws SQLException {
		this.type = type;
	}

	public int getConcurrency() throws SQLException {
		return concurrency;
	}

	public void setConcurrency(int concurrency) throws SQLException {
		this.concurrency = concurrency;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) throws SQLException {
		readOnly = value;
	}

	public int getMaxRows() throws SQLException {
		return maxRows;
	}

	public void setMaxRows(int max) throws SQLException {
		maxRows = max;
	}

	public int getMaxFieldSize() throws SQLException {
		return maxFieldSize;
	}

	public void setMaxFieldSize(int max) throws SQLException {
		maxFieldSize = max;
	}

	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		queryTimeout = seconds;
	}

	public boolean getEscapeProcessing() throws SQLException {
		return escapeProcessing;
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		escapeProcessing = enable;
	}

	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(int level) throws SQLException {
		transactionIsolation = level;
	}

	public Map getTypeMap() throws SQLException {
		return typeMap;
	}

	public void setTypeMap(Map map) throws SQLException {
		typeMap = map;
	}

	public void addRowSetListener(RowSetListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeRowSetListener(RowSetListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * @return false: the rows are held in memory, and closing releases nothing
	 */
	public boolean isClosed() throws SQLException {
		return false;
	}

   //---- JDBC 4 ------------------------------------------------------------

   public <T> T getObject(int p0,Class<T> p1) throws SQLException
   {
      final Object value = getObject(p0);
      if (null == value)
         return null;
      if (!p1.isInstance(value))
         throw new SQLFeatureNotSupportedException("no conversion to " + p1.getName());
      return p1.cast(value);
   }

   public <T> T getObject(String p0,Class<T> p1) throws SQLException
   {
      final Object value = getObject(p0);
      if (null == value)
         return null;
      if (!p1.isInstance(value))
         throw new SQLFeatureNotSupportedException("no conversion to " + p1.getName());
      return p1.cast(value);
   }

   public <T> T unwrap(Class<T> p0) throws SQLException
   {
      if (p0.isInstance(this))
         return p0.cast(this);
      throw new SQLFeatureNotSupportedException(p0.getName());
   }

   public boolean isWrapperFor(Class<?> p0) throws SQLException
   {
      return p0.isInstance(this);
   }

   public int getHoldability() throws SQLException
   {
      return CLOSE_CURSORS_AT_COMMIT;
   }

   public Reader getNCharacterStream(int p0) throws SQLException
   {
      return getCharacterStream(p0);
   }

   public Reader getNCharacterStream(String p0) throws SQLException
   {
      return getCharacterStream(p0);
   }

   public String getNString(int p0) throws SQLException
   {
      return getString(p0);
   }

   public String getNString(String p0) throws SQLException
   {
      return getString(p0);
   }

   public NClob getNClob(int p0) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public NClob getNClob(String p0) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public RowId getRowId(int p0) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public RowId getRowId(String p0) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public SQLXML getSQLXML(int p0) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public SQLXML getSQLXML(String p0) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setAsciiStream(int p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setAsciiStream(String p0,InputStream p1,int p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setAsciiStream(String p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBigDecimal(String p0,BigDecimal p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBinaryStream(int p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBinaryStream(String p0,InputStream p1,int p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBinaryStream(String p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(int p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(int p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(String p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(String p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(String p0,Blob p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBoolean(String p0,boolean p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBytes(String p0,byte[] p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setByte(String p0,byte p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setCharacterStream(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setCharacterStream(String p0,Reader p1,int p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setCharacterStream(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(int p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(String p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(String p0,Clob p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setDate(String p0,Date p1,Calendar p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setDate(String p0,Date p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setDouble(String p0,double p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setFloat(String p0,float p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setInt(String p0,int p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setLong(String p0,long p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNCharacterStream(int p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNCharacterStream(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNCharacterStream(String p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNCharacterStream(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(int p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(int p0,NClob p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(String p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(String p0,NClob p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNString(int p0,String p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNString(String p0,String p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNull(String p0,int p1,String p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNull(String p0,int p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setObject(String p0,Object p1,int p2,int p3) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setObject(String p0,Object p1,int p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setObject(String p0,Object p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setRowId(int p0,RowId p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setRowId(String p0,RowId p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setSQLXML(int p0,SQLXML p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setSQLXML(String p0,SQLXML p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setShort(String p0,short p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setString(String p0,String p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTimestamp(String p0,Timestamp p1,Calendar p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTimestamp(String p0,Timestamp p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTime(String p0,Time p1,Calendar p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTime(String p0,Time p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateAsciiStream(int p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateAsciiStream(int p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateAsciiStream(String p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateAsciiStream(String p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBinaryStream(int p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBinaryStream(int p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBinaryStream(String p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBinaryStream(String p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBlob(int p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBlob(int p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBlob(String p0,InputStream p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBlob(String p0,InputStream p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateCharacterStream(int p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateCharacterStream(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateCharacterStream(String p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateCharacterStream(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateClob(int p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateClob(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateClob(String p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateClob(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNCharacterStream(int p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNCharacterStream(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNCharacterStream(String p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNCharacterStream(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(int p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(int p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(int p0,NClob p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(String p0,Reader p1,long p2) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(String p0,Reader p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(String p0,NClob p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNString(int p0,String p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNString(String p0,String p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateRowId(int p0,RowId p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateRowId(String p0,RowId p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateSQLXML(int p0,SQLXML p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateSQLXML(String p0,SQLXML p1) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }
}
