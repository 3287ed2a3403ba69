/*
 * Binds JDBC parameter values for a driver's prepared statement by handing each value to its
 * parameter's type, which writes it into a shared array of bound values. Every supported setter
 * first calls param, which checks the index, moves the shared paramContext to that parameter's
 * slot and returns the type. The setter then has that type write into paramBuf. The three fields
 * paramTypes, paramBuf and paramContext are shared state that a subclass fills in. Because every
 * setter repositions paramContext, each write must follow its own param call. executeQuery and
 * executeUpdate both go through execute and then read the outcome back from the base statement.
 */
package org.quadevex.jxdbcon;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * Base of a driver's prepared statements: the values bound to the parameters are kept in paramBuf
 * (one entry per parameter, from 0), written by the parameters' types (paramTypes) in paramContext.
 * The driver sets up these three and implements execute(), reading the bound values. Streams of
 * unknown length, row ids, NCLOB and XML values and batches are not supported.
 */
public abstract class AbstractPreparedStatement extends AbstractStatement implements PreparedStatement {

	/** the types of the parameters, from 0 */
	protected AbstractType[] paramTypes;

	/** the bound values (an array with one entry per parameter) */
	protected Object paramBuf;

	/** the context in which the types read and write paramBuf */
	protected ConversionContext paramContext;

	/**
	 * Leaves paramTypes, paramBuf and paramContext null, so the subclass must assign them before
	 * any parameter is bound. Until then every supported setter fails in param with an
	 * illegal-argument exception, and clearParameters does nothing.
	 */
	protected AbstractPreparedStatement(AbstractConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
		super(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * @return the type of the parameter, with paramContext set on it
	 */
	protected final AbstractType param(int parameterIndex) throws SQLException {
		checkOpen();
		// Parameter indexes are 1-based as in JDBC, while paramTypes is 0-based. With three
		// parameters, index 0 or 4 is rejected and index 3 maps to slot 2. A null paramTypes means
		// no parameter can be bound at all.
		if (null == paramTypes || parameterIndex < 1 || parameterIndex > paramTypes.length) {
			throw DefaultExceptions.illegalArgument("parameter index " + parameterIndex);
		}
		// The context must point at the slot before the type writes, because the setters pass this
		// same context object on and the type writes at its position. If paramTypes is set while
		// paramContext is null, this line throws NullPointerException.
		paramContext.set(parameterIndex - 1);
		return paramTypes[parameterIndex - 1];
	}

	/**
	 * Checks that the statement is open; drivers extend it to run the statement with the bound values.
	 *
	 * @return false: the base has no result
	 */
	public boolean execute() throws SQLException {
		checkOpen();
		// The base class produces no result, so a driver that does not override this method leaves
		// executeQuery and executeUpdate reading whatever the statement already holds.
		return false;
	}

	public ResultSet executeQuery() throws SQLException {
		// Calling execute dispatches to the driver's override. The ResultSet returned comes from
		// the statement's state through getResultSet, not from the boolean that execute returns.
		execute();
		return getResultSet();
	}

	public int executeUpdate() throws SQLException {
		// Like executeQuery, this ignores execute's boolean and reports the update count that the
		// statement holds after the run.
		execute();
		return getUpdateCount();
	}

	/**
	 * Unbinds every parameter.
	 */
	public void clearParameters() throws SQLException {
		checkOpen();
		// A null paramBuf means no parameters were set up, so clearing is a no-op rather than an
		// error.
		if (paramBuf != null) {
			// Reflection is used because paramBuf is declared as Object and may be an array of any
			// component type. Array.set with null on a primitive array throws
			// IllegalArgumentException, so clearing relies on the slots being of a reference type.
			for (int i = 0; i < java.lang.reflect.Array.getLength(paramBuf); i++) {
				java.lang.reflect.Array.set(paramBuf, i, null);
			}
		}
	}

	public void addBatch() throws SQLException {
		// Batches are refused outright, so a caller that wants several sets of values must execute
		// once per set.
		throw DefaultExceptions.notSupported();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The JDBC type code goes to the parameter's own type, which decides how an SQL NULL is
		// held in its slot. The parameter's declared type still governs the slot.
		param(parameterIndex).setNull(paramBuf, sqlType, paramContext);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		param(parameterIndex).setNull(paramBuf, sqlType, typeName, paramContext);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		param(parameterIndex).setBoolean(paramBuf, x, paramContext);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		param(parameterIndex).setByte(paramBuf, x, paramContext);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		param(parameterIndex).setShort(paramBuf, x, paramContext);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		param(parameterIndex).setInt(paramBuf, x, paramContext);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		param(parameterIndex).setLong(paramBuf, x, paramContext);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		param(parameterIndex).setFloat(paramBuf, x, paramContext);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		param(parameterIndex).setDouble(paramBuf, x, paramContext);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		param(parameterIndex).setBigDecimal(paramBuf, x, paramContext);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		param(parameterIndex).setString(paramBuf, x, paramContext);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		param(parameterIndex).setBytes(paramBuf, x, paramContext);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		param(parameterIndex).setDate(paramBuf, x, paramContext);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		param(parameterIndex).setTime(paramBuf, x, paramContext);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		param(parameterIndex).setTimestamp(paramBuf, x, paramContext);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		param(parameterIndex).setDate(paramBuf, x, cal, paramContext);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		param(parameterIndex).setTime(paramBuf, x, cal, paramContext);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		param(parameterIndex).setTimestamp(paramBuf, x, cal, paramContext);
	}

	/**
	 * Only these int-length stream overloads are forwarded to the type. The long-length and
	 * length-less variants further down throw instead.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		param(parameterIndex).setAsciiStream(paramBuf, x, length, paramContext);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		param(parameterIndex).setBinaryStream(paramBuf, x, length, paramContext);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		param(parameterIndex).setCharacterStream(paramBuf, reader, length, paramContext);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		param(parameterIndex).setObject(paramBuf, x, paramContext);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		param(parameterIndex).setObject(paramBuf, x, targetSqlType, paramContext);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		param(parameterIndex).setObject(paramBuf, x, targetSqlType, scale, paramContext);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		param(parameterIndex).setRef(paramBuf, x, paramContext);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		param(parameterIndex).setBlob(paramBuf, x, paramContext);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		param(parameterIndex).setClob(paramBuf, x, paramContext);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		param(parameterIndex).setArray(paramBuf, x, paramContext);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		param(parameterIndex).setURL(paramBuf, x, paramContext);
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		// National strings take the same path as setString, so the parameter's type writes them
		// exactly like ordinary strings.
		param(parameterIndex).setString(paramBuf, value, paramContext);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// This setter and the others that throw below never call param. The index is therefore not
		// checked and the open state is not checked, so even a bad index or a closed statement
		// reports not-supported.
		throw DefaultExceptions.notSupported();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// A caller holding a stream whose length fits in an int can use the int overload of
		// setAsciiStream instead, which reaches the parameter's type.
		throw DefaultExceptions.notSupported();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		// NCLOB values from a Reader are refused like the other unsupported kinds, whatever the
		// parameter's type is.
		throw DefaultExceptions.notSupported();
	}
}
