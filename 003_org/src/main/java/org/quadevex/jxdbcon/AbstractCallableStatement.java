/*
 * Reads the OUT parameters of a stored-procedure call from a result held in resData. Each value is
 * converted by the AbstractType stored for its position in resTypes. Every index-based getter
 * turns the one-based JDBC index into a zero-based one and locks on resContext. It then points
 * resContext at that slot and asks the slot's type to convert, and wasNull afterwards reports on
 * that read. By-name getters and setters resolve the name through findParameter and pass the index
 * on; the setters go to the inherited prepared-statement methods. The JDBC 4 methods build on
 * getObject and getString or refuse the request.
 */
package org.quadevex.jxdbcon;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

public abstract class AbstractCallableStatement
	extends AbstractPreparedStatement
	implements CallableStatement
{
	/**
	 * One converter per parameter, indexed from zero, so JDBC parameter n is read through
	 * resTypes[n-1]; the array length bounds the valid indexes.
	 */
	protected AbstractType resTypes[];
	/**
	 * The result values as a single object, passed unchanged to whichever converter is read,
	 * together with resContext, which has just been set to that parameter's index.
	 */
	protected Object resData;
	/**
	 * Shared read cursor: set to the parameter index before each conversion, queried by wasNull
	 * afterwards, and used as the lock that keeps the set and the conversion together. It must be
	 * non-null before any getter or wasNull runs, since every one of them dereferences it.
	 */
	protected ConversionContext resContext;
	protected EscapeFrags.Call call;

	/**
	 * resTypes, resData, resContext and call start out null here; a subclass has to assign the
	 * first three before the first getter or wasNull call.
	 */
	protected AbstractCallableStatement(AbstractConnection conn,int rsType,int rsCurrency,int rsHoldability)
		throws SQLException
	{
		super(conn,rsType,rsCurrency,rsHoldability);
	}

	/**
	 * The declared SQL type plays no part in reading: conversion is decided entirely by the
	 * resTypes entry for that position, so these six methods may be called in any order or not at
	 * all.
	 */
	public final void registerOutParameter(int parameterIndex,int sqlType)
		throws SQLException
	{
		//currently ignored
	}

	public final void registerOutParameter(int parameterIndex,int sqlType,int scale)
		throws SQLException
	{
		//currently ignored
	}

	public final void registerOutParameter(int parameterIndex,int sqlType,String typeName)
		throws SQLException
	{
		//currently ignored
	}

	public final void registerOutParameter(String parameterName,int sqlType)
		throws SQLException
	{
		//currently ignored
	}

	public final void registerOutParameter(String parameterName,int sqlType,int scale)
		throws SQLException
	{
		//currently ignored
	}

	public final void registerOutParameter(String parameterName,int sqlType,String typeName)
		throws SQLException
	{
		//currently ignored
	}

	/**
	 * Reports whether the most recent read returned SQL NULL, as resContext holds it after that
	 * read. It takes no lock, so when threads share the statement the answer may belong to another
	 * thread's read.
	 */
	public final boolean wasNull()
	{
		return resContext.wasNull();
	}

	public final BigDecimal getBigDecimal(int parameterIndex)
		throws SQLException
	{
		// Convert the one-based JDBC index to the array slot: parameter 1 reads resTypes[0]. An
		// index of 0, or one above resTypes.length, makes the array access throw
		// ArrayIndexOutOfBoundsException rather than SQLException once the lookup is reached.
		parameterIndex--;
		// Holding the lock from set through the conversion keeps another thread from moving
		// resContext to a different index between the two calls.
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getBigDecimal(resData, resContext);
		}
	}

	public final BigDecimal getBigDecimal(int parameterIndex,int scale)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			BigDecimal bd=resTypes[parameterIndex].getBigDecimal(resData, resContext);
			// A null result stays null. Digits beyond the requested scale are rounded half up.
			// For example, 1.20 to scale 3 gives
			// 1.200, and 1.25 to scale 1 gives 1.3.
			return (null==bd)? null:bd.setScale(scale, RoundingMode.HALF_UP);
		}
	}

	public final boolean getBoolean(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getBoolean(resData, resContext);
		}
	}

	/**
	 * Range handling for narrow results, such as a value too large for a byte, is left to the
	 * converter; this method only picks the slot.
	 */
	public final byte getByte(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getByte(resData, resContext);
		}
	}

	public final byte[] getBytes(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getBytes(resData, resContext);
		}
	}

	public final java.sql.Date getDate(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getDate(resData, resContext);
		}
	}

	/**
	 * The Calendar goes to the converter along with the data, so how it affects the date is
	 * decided by the type in resTypes, not here.
	 */
	public final java.sql.Date getDate(int parameterIndex,Calendar cal)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getDate(resData, cal, resContext);
		}
	}

	public final double getDouble(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getDouble(resData, resContext);
		}
	}

	public final float getFloat(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getFloat(resData, resContext);
		}
	}

	public final int getInt(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getInt(resData, resContext);
		}
	}

	public final long getLong(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getLong(resData, resContext);
		}
	}

	/**
	 * The Java class of the result is whatever the parameter's converter produces; getObject(int,
	 * Class) below checks that object's class as it is.
	 */
	public final Object getObject(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getObject(resData, resContext);
		}
	}

	/**
	 * The type map is passed through to the converter untouched; this method does no lookup of its
	 * own.
	 */
	public final Object getObject(int parameterIndex,Map map)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getObject(resData,map,resContext);
		}
	}

	public final short getShort(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getShort(resData, resContext);
		}
	}

	public final String getString(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getString(resData, resContext);
		}
	}

	public final java.sql.Time getTime(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getTime(resData, resContext);
		}
	}

	public final java.sql.Time getTime(int parameterIndex,Calendar cal)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getTime(resData, cal, resContext);
		}
	}

	public final java.sql.Timestamp getTimestamp(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getTimestamp(resData, resContext);
		}
	}

	public final java.sql.Timestamp getTimestamp(int parameterIndex,Calendar cal)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getTimestamp(resData, cal, resContext);
		}
	}

	public final java.sql.Array getArray(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getArray(resData, resContext);
		}
	}

	public final java.sql.Blob getBlob(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getBlob(resData, resContext);
		}
	}

	public final java.sql.Clob getClob(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getClob(resData, resContext);
		}
	}

	public final java.sql.Ref getRef(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getRef(resData, resContext);
		}
	}

	public final java.net.URL getURL(int parameterIndex)
		throws SQLException
	{
		parameterIndex--;
		synchronized (resContext) {
			resContext.set(parameterIndex);
			return resTypes[parameterIndex].getURL(resData, resContext);
		}
	}

	/**
	 * Named reads go through findParameter, whose result is handed to getBigDecimal(int) and
	 * decremented there, so an override of findParameter must return the one-based index. The
	 * value returned is exactly what the index-based getter gives.
	 */
	public final BigDecimal getBigDecimal(String parameterName)
		throws SQLException
	{
		return getBigDecimal(findParameter(parameterName));
	}

	public final boolean getBoolean(String parameterName)
		throws SQLException
	{
		return getBoolean(findParameter(parameterName));
	}

	public final byte getByte(String parameterName)
		throws SQLException
	{
		return getByte(findParameter(parameterName));
	}

	public final byte[] getBytes(String parameterName)
		throws SQLException
	{
		return getBytes(findParameter(parameterName));
	}

	public final float getFloat(String parameterName)
		throws SQLException
	{
		return getFloat(findParameter(parameterName));
	}

	public final java.sql.Date getDate(String parameterName,Calendar cal)
		throws SQLException
	{
		return getDate(findParameter(parameterName),cal);
	}

	public final java.sql.Date getDate(String parameterName)
		throws SQLException
	{
		return getDate(findParameter(parameterName));
	}

	public final double getDouble(String parameterName)
		throws SQLException
	{
		return getDouble(findParameter(parameterName));
	}

	public final int getInt(String parameterName)
		throws SQLException
	{
		return getInt(findParameter(parameterName));
	}

	public final long getLong(String parameterName)
		throws SQLException
	{
		return getLong(findParameter(parameterName));
	}

	public final short getShort(String parameterName)
		throws SQLException
	{
		return getShort(findParameter(parameterName));
	}

	public final String getString(String parameterName)
		throws SQLException
	{
		return getString(findParameter(parameterName));
	}

	public final java.sql.Time getTime(String parameterName)
		throws SQLException
	{
		return getTime(findParameter(parameterName));
	}

	public final java.sql.Time getTime(String parameterName,Calendar cal)
		throws SQLException
	{
		return getTime(findParameter(parameterName),cal);
	}

	public final java.sql.Timestamp getTimestamp(String parameterName)
		throws SQLException
	{
		return getTimestamp(findParameter(parameterName));
	}

	public final java.sql.Timestamp getTimestamp(String parameterName,Calendar cal)
		throws SQLException
	{
		return getTimestamp(findParameter(parameterName),cal);
	}

	public final Object getObject(String parameterName)
		throws SQLException
	{
		return getObject(findParameter(parameterName));
	}

	public final Object getObject(String parameterName,Map map)
		throws SQLException
	{
		return getObject(findParameter(parameterName),map);
	}

	public final java.sql.Array getArray(String parameterName)
		throws SQLException
	{
		return getArray(findParameter(parameterName));
	}

	public final java.sql.Blob getBlob(String parameterName)
		throws SQLException
	{
		return getBlob(findParameter(parameterName));
	}

	public final java.sql.Clob getClob(String parameterName)
		throws SQLException
	{
		return getClob(findParameter(parameterName));
	}

	public final java.sql.Ref getRef(String parameterName)
		throws SQLException
	{
		return getRef(findParameter(parameterName));
	}

	public final java.net.URL getURL(String parameterName)
		throws SQLException
	{
		return getURL(findParameter(parameterName));
	}

	/**
	 * Named setters also resolve via findParameter and then call the index-based setters inherited
	 * from AbstractPreparedStatement, so input values are bound at the same one-based positions.
	 */
	public final void setAsciiStream(String parameterName,InputStream ips,int parLength)
		throws SQLException
	{
		setAsciiStream(findParameter(parameterName), ips, parLength);
	}

	public final void setBigDecimal(String parameterName,BigDecimal par)
		throws SQLException
	{
		setBigDecimal(findParameter(parameterName), par);
	}

	public final void setBinaryStream(String parameterName,InputStream ips,int parLength)
		throws SQLException
	{
		setBinaryStream(findParameter(parameterName), ips, parLength);
	}

	public final void setBoolean(String parameterName,boolean par1)
		throws SQLException
	{
		setBoolean(findParameter(parameterName), par1);
	}

	public final void setByte(String parameterName,byte par)
		throws SQLException
	{
		setByte(findParameter(parameterName), par);
	}

	public final void setBytes(String parameterName,byte[] par)
		throws SQLException
	{
		setBytes(findParameter(parameterName), par);
	}

	public final void setCharacterStream(String parameterName,Reader reader,int length)
		throws SQLException
	{
		setCharacterStream(findParameter(parameterName), reader, length);
	}

	public final void setDate(String parameterName,java.sql.Date par)
		throws SQLException
	{
		setDate(findParameter(parameterName), par);
	}

	public final void setDate(String parameterName,java.sql.Date par,Calendar cal)
		throws SQLException
	{
		setDate(findParameter(parameterName), par, cal);
	}

	public final void setDouble(String parameterName,double par)
		throws SQLException
	{
		setDouble(findParameter(parameterName), par);
	}

	public final void setFloat(String parameterName,float par)
		throws SQLException
	{
		setFloat(findParameter(parameterName), par);
	}

	public final void setInt(String parameterName,int par)
		throws SQLException
	{
		setInt(findParameter(parameterName), par);
	}

	public final void setLong(String parameterName,long par)
		throws SQLException
	{
		setLong(findParameter(parameterName), par);
	}

	public final void setNull(String parameterName,int par)
		throws SQLException
	{
		setNull(findParameter(parameterName), par);
	}

	public final void setNull(String parameterName,int par1,String par2)
		throws SQLException
	{
		setNull(findParameter(parameterName), par1, par2);
	}

	public final void setObject(String parameterName,Object par)
		throws SQLException
	{
		setObject(findParameter(parameterName),par);
	}

	public final void setObject(String parameterName,Object par,int targetSqlType)
		throws SQLException
	{
		setObject(findParameter(parameterName), par, targetSqlType);
	}

	public final void setObject(String parameterName,Object par,int targetSqlType,int scale)
		throws SQLException
	{
		setObject(findParameter(parameterName), par, targetSqlType, scale);
	}

	public final void setShort(String parameterName,short par)
		throws SQLException
	{
		setShort(findParameter(parameterName), par);
	}

	public final void setString(String parameterName,String par)
		throws SQLException
	{
		setString(findParameter(parameterName), par);
	}

	public final void setTime(String parameterName,java.sql.Time par)
		throws SQLException
	{
		setTime(findParameter(parameterName), par);
	}

	public final void setTime(String parameterName,java.sql.Time par1,Calendar cal)
		throws SQLException
	{
		setTime(findParameter(parameterName), par1, cal);
	}

	public final void setTimestamp(String parameterName,java.sql.Timestamp par1)
		throws SQLException
	{
		setTimestamp(findParameter(parameterName), par1);
	}

	public final void setTimestamp(String parameterName,java.sql.Timestamp par1,Calendar cal)
		throws SQLException
	{
		setTimestamp(findParameter(parameterName), par1, cal);
	}

	public final void setURL(String parameterName,java.net.URL par)
		throws SQLException
	{
		setURL(findParameter(parameterName), par);
	}

	/**
	 * By default every name lookup fails with the not-supported exception. Until a subclass
	 * overrides this to map a name to its one-based index, all by-name getters and setters throw,
	 * as do the JDBC 4 by-name methods built on them.
	 */
	protected int findParameter(String name) throws SQLException {
		throw DefaultExceptions.notSupported();
	}

   //---- JDBC 4 ------------------------------------------------------------

   public <T> T getObject(int parameterIndex,Class<T> type) throws SQLException
   {
      // Performs no conversion: the object from getObject(int) is returned only if it is already
      // an instance of the requested class. For example, an Integer value asked for as Long fails
      // with the illegal-argument exception, while asking for Number succeeds. A SQL NULL yields
      // null for any requested class.
      final Object value = getObject(parameterIndex);
      if (null == value)
         return null;
      if (!type.isInstance(value))
         throw DefaultExceptions.illegalArgument("no conversion of parameter " + parameterIndex + " to " + type.getName());
      // The isInstance check above guarantees this cast succeeds.
      return type.cast(value);
   }

   /**
    * Same check as the index form; the exception message names the parameter by the given name
    * instead of by its index.
    */
   public <T> T getObject(String parameterName,Class<T> type) throws SQLException
   {
      final Object value = getObject(parameterName);
      if (null == value)
         return null;
      if (!type.isInstance(value))
         throw DefaultExceptions.illegalArgument("no conversion of parameter " + parameterName + " to " + type.getName());
      return type.cast(value);
   }

   /**
    * The whole string value is read first and wrapped in a StringReader, so the reader holds all
    * of it in memory. A SQL NULL gives null, not an empty reader.
    */
   public Reader getCharacterStream(int parameterIndex) throws SQLException
   {
      final String value = getString(parameterIndex);
      return null == value ? null : new java.io.StringReader(value);
   }

   public Reader getCharacterStream(String parameterName) throws SQLException
   {
      final String value = getString(parameterName);
      return null == value ? null : new java.io.StringReader(value);
   }

   /**
    * National-character reads are not treated differently: the value is fetched with getString
    * exactly as for getCharacterStream.
    */
   public Reader getNCharacterStream(int parameterIndex) throws SQLException
   {
      final String value = getString(parameterIndex);
      return null == value ? null : new java.io.StringReader(value);
   }

   public Reader getNCharacterStream(String parameterName) throws SQLException
   {
      final String value = getString(parameterName);
      return null == value ? null : new java.io.StringReader(value);
   }

   /**
    * Same result as getString; no separate national-character conversion happens.
    */
   public String getNString(int parameterIndex) throws SQLException
   {
      return getString(parameterIndex);
   }

   public String getNString(String parameterName) throws SQLException
   {
      return getString(parameterName);
   }

   /**
    * NClob, RowId and SQLXML results are offered by neither the index nor the name forms. Each of
    * these six methods throws the not-supported exception before touching any parameter.
    */
   public NClob getNClob(int parameterIndex) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public NClob getNClob(String parameterName) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public RowId getRowId(int parameterIndex) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public RowId getRowId(String parameterName) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public SQLXML getSQLXML(int parameterIndex) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public SQLXML getSQLXML(String parameterName) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }
}
