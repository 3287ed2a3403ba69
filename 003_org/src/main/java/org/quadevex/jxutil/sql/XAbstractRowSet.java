/*
 * Holds the settings a concrete row set uses to fetch its rows, and provides two steps that turn
 * them into a live statement. prepareConnection uses a DataSource looked up through JNDI when a
 * name is set, otherwise the DriverManager URL, and applies the isolation level and type map.
 * prepareStatement then prepares the command with the stored type, concurrency and limits.
 * Properties are plain fields with no checks, so a change matters only the next time these steps
 * run. Listeners live in one list guarded by its own lock. The JDBC 4 block casts, delegates to
 * the plain getters, or throws SQLFeatureNotSupportedException.
 */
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

	/**
	 * SQL text passed unchanged to conn.prepareStatement; it stays null until setCommand is
	 * called, and nothing here checks it before preparing.
	 */
	private String command;
	/**
	 * Read only when dataSourceName is null; if both are null, prepareConnection throws instead of
	 * picking a default.
	 */
	private String url;
	/**
	 * JNDI name of a DataSource; when it is non-null it takes precedence and url is ignored.
	 */
	private String dataSourceName;
	/**
	 * Null means connections are opened without credentials and password is not passed at all;
	 * when set, it is sent together with password even if password is null.
	 */
	private String username;
	private String password;
	/**
	 * Defaults to scroll-insensitive and updatable; readOnly can override the concurrency when the
	 * statement is prepared, without changing this field.
	 */
	private int type = ResultSet.TYPE_SCROLL_INSENSITIVE;
	private int concurrency = ResultSet.CONCUR_UPDATABLE;
	/**
	 * When true, prepareStatement requests CONCUR_READ_ONLY whatever concurrency holds, while
	 * getConcurrency still reports the stored value.
	 */
	private boolean readOnly;
	/**
	 * These three limits start at zero and are copied onto each statement; in JDBC, zero means no
	 * row limit, no field size limit and no timeout.
	 */
	private int maxRows;
	private int maxFieldSize;
	private int queryTimeout;
	/**
	 * JDBC escape syntax processing is on unless turned off.
	 */
	private boolean escapeProcessing = true;
	/**
	 * Applied to every new connection on either path; read committed unless changed.
	 */
	private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
	/**
	 * Null leaves the connection's own type map untouched.
	 */
	private Map typeMap;
	/**
	 * Guarded by synchronizing on the list itself. Duplicates are allowed, so a listener added
	 * twice is notified twice per change.
	 */
	private final List listeners = new ArrayList();

	/**
	 * Only subclasses create row sets; every property starts at its field initializer or the Java
	 * default.
	 */
	protected XAbstractRowSet() {
	}

	/**
	 * @return a connection to the data source named by dataSourceName if one is set, else to the URL
	 */
	protected Connection prepareConnection() throws SQLException {
		// A data source name takes precedence: url is not consulted on this path, even when it is
		// set.
		if (null != dataSourceName) {
			try {
				// A new InitialContext is built on each call; if the name is bound to something
				// other than a DataSource, the cast throws ClassCastException.
				DataSource ds = (DataSource) new InitialContext().lookup(dataSourceName);
				// Credentials are passed only when a username is set; a null username uses the
				// no-argument getConnection.
				Connection conn = null == username ? ds.getConnection() : ds.getConnection(username, password);
				// Isolation is set before the connection is returned, so the caller's first
				// statement already runs at this level.
				conn.setTransactionIsolation(transactionIsolation);
				if (null != typeMap) {
					conn.setTypeMap(typeMap);
				}
				return conn;
			} catch (NamingException e) {
				throw AbstractExceptions.wrap(e);
			}
		}
		// Reached only without a data source name, so having neither property set is an error.
		if (null == url) {
			throw AbstractExceptions.needDSorURL();
		}
		// Same credential rule as the data source path: with a null username, the URL alone must
		// carry any login.
		Connection conn = null == username ? DriverManager.getConnection(url) : DriverManager.getConnection(url, username, password);
		// Repeats the data source path's setup so both kinds of connection reach the caller in the
		// same state.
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
		// Concurrency is decided here. For example, readOnly=true with
		// concurrency=CONCUR_UPDATABLE yields a CONCUR_READ_ONLY statement; with readOnly=false
		// the stored value is used. The caller owns both the statement and the connection.
		PreparedStatement ps = conn.prepareStatement(command, type, readOnly ? ResultSet.CONCUR_READ_ONLY : concurrency);
		// Each limit is copied again for every statement, so changing a property affects only
		// statements prepared afterwards.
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
		// One event, with this row set as its source, is shared by every listener in this
		// notification.
		RowSetEvent event = new RowSetEvent(this);
		Object[] snapshot;
		// Taking a copy under the lock lets a listener add or remove listeners inside
		// rowSetChanged without a ConcurrentModificationException, and keeps the lock out of
		// listener code. Such changes apply from the next notification.
		synchronized (listeners) {
			snapshot = listeners.toArray();
		}
		// Listeners are called in the order they were added; an exception from one ends the loop,
		// so later listeners are not notified.
		for (int i = 0; i < snapshot.length; i++) {
			((RowSetListener) snapshot[i]).rowSetChanged(event);
		}
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Stored as given; used the next time prepareStatement runs.
	 */
	public void setCommand(String cmd) throws SQLException {
		command = cmd;
	}

	public String getUrl() throws SQLException {
		return url;
	}

	/**
	 * Used only while dataSourceName is null, at the next prepareConnection.
	 */
	public void setUrl(String url) throws SQLException {
		this.url = url;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Setting null makes the next connection fall back to url.
	 */
	public void setDataSourceName(String name) throws SQLException {
		dataSourceName = name;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Setting null switches later connections to the forms without credentials.
	 */
	public void setUsername(String name) throws SQLException {
		username = name;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Kept as given and sent whenever username is non-null.
	 */
	public void setPassword(String password) throws SQLException {
		this.password = password;
	}

	public int getType() throws SQLException {
		return type;
	}

	/**
	 * No check that this is a ResultSet TYPE_ constant; an invalid value surfaces only when
	 * prepareStatement hands it to the driver.
	 */
	public void setType(int type) throws SQLException {
		this.type = type;
	}

	public int getConcurrency() throws SQLException {
		return concurrency;
	}

	/**
	 * Ignored at prepare time while readOnly is true.
	 */
	public void setConcurrency(int concurrency) throws SQLException {
		this.concurrency = concurrency;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Leaves concurrency unchanged; prepareStatement combines the two.
	 */
	public void setReadOnly(boolean value) throws SQLException {
		readOnly = value;
	}

	public int getMaxRows() throws SQLException {
		return maxRows;
	}

	/**
	 * Zero means no row limit once copied onto the statement.
	 */
	public void setMaxRows(int max) throws SQLException {
		maxRows = max;
	}

	public int getMaxFieldSize() throws SQLException {
		return maxFieldSize;
	}

	/**
	 * Zero means no limit on the size of a column value.
	 */
	public void setMaxFieldSize(int max) throws SQLException {
		maxFieldSize = max;
	}

	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	/**
	 * In seconds, as Statement.setQueryTimeout takes it.
	 */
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

	/**
	 * Only affects connections opened after this call.
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		transactionIsolation = level;
	}

	public Map getTypeMap() throws SQLException {
		return typeMap;
	}

	/**
	 * Stored as the same map object, not a copy; null makes later connections keep their own maps.
	 */
	public void setTypeMap(Map map) throws SQLException {
		typeMap = map;
	}

	/**
	 * Synchronized on the list, so an add cannot overlap with fireRowSetChanged taking its copy.
	 */
	public void addRowSetListener(RowSetListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * ArrayList.remove drops only the first equal entry; a listener that is not in the list is
	 * ignored.
	 */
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

   public <T> T getObject(int columnIndex,Class<T> type) throws SQLException
   {
      // Uses the untyped getObject and only checks the class, with no conversion. For example, an
      // Integer value requested as Long.class throws SQLFeatureNotSupportedException, while
      // Number.class or Object.class succeeds.
      final Object value = getObject(columnIndex);
      // SQL NULL returns null for any requested type, before the instance check.
      if (null == value)
         return null;
      if (!type.isInstance(value))
         throw new SQLFeatureNotSupportedException("no conversion to " + type.getName());
      return type.cast(value);
   }

   public <T> T getObject(String columnLabel,Class<T> type) throws SQLException
   {
      // Same rule by column label: the value must already be an instance of the requested class.
      final Object value = getObject(columnLabel);
      if (null == value)
         return null;
      if (!type.isInstance(value))
         throw new SQLFeatureNotSupportedException("no conversion to " + type.getName());
      return type.cast(value);
   }

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      // Only this object can be unwrapped, as any interface or superclass it implements; there is
      // no inner object to return.
      if (iface.isInstance(this))
         return iface.cast(this);
      throw new SQLFeatureNotSupportedException(iface.getName());
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      // Matches unwrap: true exactly when unwrap would return instead of throwing.
      return iface.isInstance(this);
   }

   public int getHoldability() throws SQLException
   {
      // A fixed answer, since no property here sets holdability.
      return CLOSE_CURSORS_AT_COMMIT;
   }

   public Reader getNCharacterStream(int columnIndex) throws SQLException
   {
      // National character data is read as ordinary character data; the N getters delegate, while
      // the N setters and updaters below throw.
      return getCharacterStream(columnIndex);
   }

   public Reader getNCharacterStream(String columnLabel) throws SQLException
   {
      return getCharacterStream(columnLabel);
   }

   public String getNString(int columnIndex) throws SQLException
   {
      // The same delegation for strings, by index and by label.
      return getString(columnIndex);
   }

   public String getNString(String columnLabel) throws SQLException
   {
      return getString(columnLabel);
   }

   public NClob getNClob(int columnIndex) throws SQLException
   {
      // NClob values are refused on read, by index and by label.
      throw new SQLFeatureNotSupportedException();
   }

   public NClob getNClob(String columnLabel) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public RowId getRowId(int columnIndex) throws SQLException
   {
      // Row ids cannot be read in either form.
      throw new SQLFeatureNotSupportedException();
   }

   public RowId getRowId(String columnLabel) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public SQLXML getSQLXML(int columnIndex) throws SQLException
   {
      // XML values cannot be read in either form.
      throw new SQLFeatureNotSupportedException();
   }

   public SQLXML getSQLXML(String columnLabel) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setAsciiStream(int parameterIndex,InputStream x) throws SQLException
   {
      // Streams without a length are refused, and so are all setters that address a parameter by
      // name rather than by index.
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * The named form is refused even when it gives a length.
    */
   public void setAsciiStream(String parameterName,InputStream x,int length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setAsciiStream(String parameterName,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Every by-name setter, whatever its value type, throws before looking at its arguments.
    */
   public void setBigDecimal(String parameterName,BigDecimal x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBinaryStream(int parameterIndex,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBinaryStream(String parameterName,InputStream x,int length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBinaryStream(String parameterName,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * A Blob built from a stream is refused with or without a length.
    */
   public void setBlob(int parameterIndex,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(int parameterIndex,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(String parameterName,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(String parameterName,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBlob(String parameterName,Blob x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBoolean(String parameterName,boolean x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setBytes(String parameterName,byte[] x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setByte(String parameterName,byte x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * A character stream parameter without a length is refused.
    */
   public void setCharacterStream(int parameterIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setCharacterStream(String parameterName,Reader reader,int length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setCharacterStream(String parameterName,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * A Clob from a Reader is refused with or without a length.
    */
   public void setClob(int parameterIndex,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(int parameterIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(String parameterName,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(String parameterName,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setClob(String parameterName,Clob x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setDate(String parameterName,Date x,Calendar cal) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setDate(String parameterName,Date x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setDouble(String parameterName,double x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setFloat(String parameterName,float x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setInt(String parameterName,int x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setLong(String parameterName,long x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Every N variant setter throws, unlike the N getters above, which delegate to the plain ones.
    */
   public void setNCharacterStream(int parameterIndex,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNCharacterStream(int parameterIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNCharacterStream(String parameterName,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNCharacterStream(String parameterName,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(int parameterIndex,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(int parameterIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * An NClob value is refused just as the NClob streams are.
    */
   public void setNClob(int parameterIndex,NClob x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(String parameterName,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(String parameterName,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNClob(String parameterName,NClob x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNString(int parameterIndex,String x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNString(String parameterName,String x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * setNull by name is refused in both forms.
    */
   public void setNull(String parameterName,int sqlType,String typeName) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setNull(String parameterName,int sqlType) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * setObject by name is refused for every overload.
    */
   public void setObject(String parameterName,Object x,int targetSqlType,int scale) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setObject(String parameterName,Object x,int targetSqlType) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setObject(String parameterName,Object x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * RowId and SQLXML parameters are refused by index and by name alike.
    */
   public void setRowId(int parameterIndex,RowId x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setRowId(String parameterName,RowId x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setSQLXML(int parameterIndex,SQLXML x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setSQLXML(String parameterName,SQLXML x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setShort(String parameterName,short x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setString(String parameterName,String x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTimestamp(String parameterName,Timestamp x,Calendar cal) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTimestamp(String parameterName,Timestamp x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTime(String parameterName,Time x,Calendar cal) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void setTime(String parameterName,Time x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Updaters that take a long length or no length are refused for every column, by index or by
    * label.
    */
   public void updateAsciiStream(int columnIndex,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateAsciiStream(int columnIndex,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateAsciiStream(String columnLabel,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateAsciiStream(String columnLabel,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Binary stream updates follow the same rule as the ASCII ones above.
    */
   public void updateBinaryStream(int columnIndex,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBinaryStream(int columnIndex,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBinaryStream(String columnLabel,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBinaryStream(String columnLabel,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Blob updates from a stream are refused in every form.
    */
   public void updateBlob(int columnIndex,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBlob(int columnIndex,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBlob(String columnLabel,InputStream x,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateBlob(String columnLabel,InputStream x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Character stream updates with a long length or none are refused.
    */
   public void updateCharacterStream(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateCharacterStream(int columnIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateCharacterStream(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateCharacterStream(String columnLabel,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Clob updates from a Reader are refused with or without a length.
    */
   public void updateClob(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateClob(int columnIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateClob(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateClob(String columnLabel,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * National character stream updates throw, consistent with the N setters.
    */
   public void updateNCharacterStream(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNCharacterStream(int columnIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNCharacterStream(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNCharacterStream(String columnLabel,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * NClob updates are refused, whether from a Reader or an NClob value.
    */
   public void updateNClob(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(int columnIndex,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(int columnIndex,NClob x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(String columnLabel,Reader reader) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNClob(String columnLabel,NClob x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * updateNString throws, although getNString delegates to getString.
    */
   public void updateNString(int columnIndex,String x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateNString(String columnLabel,String x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Row id updates are refused by index and by label.
    */
   public void updateRowId(int columnIndex,RowId x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateRowId(String columnLabel,RowId x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * XML updates are refused by index and by label, so every JDBC 4 value kind here can be neither
    * read nor written.
    */
   public void updateSQLXML(int columnIndex,SQLXML x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public void updateSQLXML(String columnLabel,SQLXML x) throws SQLException
   {
      throw new SQLFeatureNotSupportedException();
   }
}
