/*
 * Implements the read side of a JDBC ResultSet over a current row that subclasses keep in resData.
 * Each index getter first checks that a row is present and turns the 1-based column index into a
 * 0-based one. It then points the shared ConversionContext at that column and asks that column's
 * AbstractType to convert the row value, holding the context's lock throughout. Name-based getters
 * look up the label with findColumn and call the index form. close drops the context, types and
 * row, after which the warnings, fetch and wasNull methods throw setClosed. The NClob, RowId,
 * SQLXML and JDBC 4 update methods reject every call.
 */
package org.quadevex.jxdbcon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * Base class for <CODE>ResultSet</CODE> implementations.
 * Column values of the current row are converted by the column's
 * <CODE>AbstractType</CODE>, synchronized on the conversion context.
 */
public abstract class AbstractResultSet implements ResultSet {
   /**
    * Shared conversion state: a getter stores the column index here before converting, and wasNull
    * and the warning methods read it afterwards. Getters also lock on it so that setting the
    * column and converting stay together. It is null after close.
    */
   protected ConversionContext resContext;
   /**
    * Column converters indexed from 0, so JDBC column n is converted by resTypes[n-1]; null after
    * close.
    */
   protected AbstractType[] resTypes;
   /**
    * Current row, opaque to this class and handed unchanged to the column's converter. Null means
    * there is no current row, and every index getter then throws noCurrentRow. Subclasses set it
    * as the cursor moves, and close clears it.
    */
   protected Object resData;
   protected boolean isClosed;
   /**
    * Only stored and returned here; it starts at 0 until setFetchSize is called.
    */
   protected int fetchSize;
   protected int fetchDirection;
   /**
    * Set once by the constructor and never changed, so getType reports it even after close.
    */
   private int resultSetType;
   
   /**
    * The fetch direction is stored as given, without the check that setFetchDirection applies to
    * later changes.
    */
   protected AbstractResultSet(
      int fetchDirection,
      int resultSetType,
      ConversionContext resContext,
      AbstractType[] resTypes)
   {
      this.fetchDirection= fetchDirection;
      this.resultSetType= resultSetType;
      this.resContext= resContext;
      this.resTypes= resTypes;
      isClosed= false;
   }
   /**
    * Closes a set that was never closed so that the close chain runs on garbage collection; the
    * finally block makes super.finalize run even when close throws.
    */
   public final void finalize()
      throws java.lang.Throwable
   {
      try {
         if (!isClosed)
            close();
      } finally {
         super.finalize();
      }
   }
   /**
    * Throws nothing and may be repeated. Afterwards the index getters fail with noCurrentRow
    * because resData is null, while wasNull, the warning methods and the fetch methods fail with
    * setClosed because of the flag.
    */
   public void close() {
      isClosed= true;
      resContext= null;
      resTypes= null;
      resData= null;
   }
   public final boolean wasNull()
         throws SQLException
   {
      if (isClosed)
         throw DefaultExceptions.setClosed();
      // Reports on the most recent conversion done through the context, so it is only meaningful
      // right after a getter on this set.
      return resContext.wasNull();
   }
   /**
    * Linear search over getColumnName (not getColumnLabel) with a case-insensitive match, and the
    * first match wins. For columns ID, Name and name, "NAME" returns 2. With no match, including a
    * set with zero columns, it throws colNotFound. getColumnCount is called again on each pass of
    * the loop.
    */
   public int findColumn(String columnLabel)
         throws SQLException
   {
      ResultSetMetaData meta= getMetaData();
      for (int i= 1; i<= meta.getColumnCount(); i++)
         if (meta.getColumnName(i).equalsIgnoreCase(columnLabel))
            return i;
      throw DefaultExceptions.colNotFound(columnLabel);
   }
   public final SQLWarning getWarnings()
         throws SQLException
   {
      if (isClosed)
         throw DefaultExceptions.setClosed();
      return resContext.getWarnings();
   }
   public final void clearWarnings()
         throws SQLException
   {
      if (isClosed)
         throw DefaultExceptions.setClosed();
      resContext.clearWarnings();
   }
   
   /** Sets the fetch size.
    */
   public final void setFetchSize(int rows)
         throws SQLException
   {
      // The sign is checked before the closed flag, so a negative size on a closed set is reported
      // as an illegal argument. A size of zero is accepted.
      if (rows< 0)
         throw DefaultExceptions.illegalArgument("negative fetch size");
      if (isClosed)
         throw DefaultExceptions.setClosed();
      fetchSize= rows;
   }
   /** Returns the fetch size.
    */
   public final int getFetchSize()
         throws SQLException
   {
      if (isClosed)
         throw DefaultExceptions.setClosed();
      return fetchSize;
   }
   /** Sets the fetch direction.
    *
    * @param fetchDirection ResultSet.FETCH_FORWARD or FETCH_REVERSE
    *                       or FETCH_UNKNOWN
    */
   public final void setFetchDirection(int fetchDirection)
         throws SQLException
   {
      if (isClosed)
         throw DefaultExceptions.setClosed();
      // The three accepted constants share one assignment through fall-through; any other value
      // leaves the switch and reaches the throw below.
      switch (fetchDirection) {
         case FETCH_FORWARD:
         case FETCH_REVERSE:
         case FETCH_UNKNOWN:
            this.fetchDirection= fetchDirection;
            return;
      }
      throw DefaultExceptions.illegalArgument("fetch direction "+fetchDirection);
   }
   /** Returns the fetch direction.
    */
   public final int getFetchDirection()
         throws SQLException
   {
      if (isClosed)
         throw DefaultExceptions.setClosed();
      return fetchDirection;
   }
   
   /** Returns the type of this ResultSet.
    */
   public final int getType() {
      // No closed check, so the type stays readable after close.
      return resultSetType;
   }
   
   public final InputStream getAsciiStream(int columnIndex)
         throws SQLException
   {
      // Representative of every index getter: the row check comes before any use of the index. No
      // range check is made here, so an index of 0 or above the column count fails at the array
      // access and not with an SQLException.
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      // JDBC counts columns from 1 and resTypes from 0: column 1 selects resTypes[0], and that
      // same 0-based index is stored in the context.
      columnIndex--;
      // set and the conversion run under one lock on the shared context, so another thread cannot
      // move the context to a different column between the two calls.
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getAsciiStream(resData, resContext);
      }
   }
   public final BigDecimal getBigDecimal(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getBigDecimal(resData, resContext);
      }
   }
   public final InputStream getBinaryStream(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getBinaryStream(resData, resContext);
      }
   }
   public final boolean getBoolean(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getBoolean(resData, resContext);
      }
   }
   public final byte getByte(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getByte(resData, resContext);
      }
   }
   public final byte[] getBytes(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getBytes(resData, resContext);
      }
   }
   public final Reader getCharacterStream(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getCharacterStream(resData, resContext);
      }
   }
   public final Date getDate(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getDate(resData, resContext);
      }
   }
   public final double getDouble(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getDouble(resData, resContext);
      }
   }
   public final float getFloat(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getFloat(resData, resContext);
      }
   }
   public final int getInt(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getInt(resData, resContext);
      }
   }
   public final long getLong(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getLong(resData, resContext);
      }
   }
   public final Object getObject(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getObject(resData, resContext);
      }
   }
   public final short getShort(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getShort(resData, resContext);
      }
   }
   public final String getString(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getString(resData, resContext);
      }
   }
   public final Time getTime(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getTime(resData, resContext);
      }
   }
   public final Timestamp getTimestamp(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getTimestamp(resData, resContext);
      }
   }
   public final InputStream getUnicodeStream(int columnIndex)
         throws SQLException
   {
      // Goes through getString, which already does the row check and the conversion. A SQL NULL
      // yields a null stream rather than an empty one.
      String s= getString(columnIndex);
      if (null == s)
         return null;
      try {
         // Encodes as UTF-8, so a one-character string such as "é" becomes a 2-byte stream.
         return new ByteArrayInputStream(s.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
         // Every Java platform must support UTF-8, so this checked exception cannot occur and is
         // turned into an error instead of being declared.
         throw new InternalError("UTF-8 must be supported");
      }
   }
   public final URL getURL(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getURL(resData, resContext);
      }
   }
   public final Array getArray(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getArray(resData, resContext);
      }
   }
   public final Blob getBlob(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getBlob(resData, resContext);
      }
   }
   public final Clob getClob(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getClob(resData, resContext);
      }
   }
   public final Ref getRef(int columnIndex)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getRef(resData, resContext);
      }
   }
   /**
    * The scale is ignored: the value comes back exactly as the column's converter returns it,
    * without rescaling or rounding.
    */
   public final BigDecimal getBigDecimal(int columnIndex, int scale)
         throws SQLException
   {
      return getBigDecimal(columnIndex);
   }
   /**
    * The calendar is passed unchanged to the converter, which decides how to apply it to the
    * stored value.
    */
   public final Date getDate(int columnIndex, Calendar cal)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getDate(resData, cal, resContext);
      }
   }
   /**
    * The type map is passed unchanged to the converter.
    */
   public final Object getObject(int columnIndex, Map map)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getObject(resData, map, resContext);
      }
   }
   public final Time getTime(int columnIndex, Calendar cal)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getTime(resData, cal, resContext);
      }
   }
   public final Timestamp getTimestamp(int columnIndex, Calendar cal)
         throws SQLException
   {
      if (null == resData)
         throw DefaultExceptions.noCurrentRow();
      columnIndex--;
      synchronized (resContext) {
         resContext.set(columnIndex);
         return resTypes[columnIndex].getTimestamp(resData, cal, resContext);
      }
   }
   /**
    * Each name-based getter resolves the name through findColumn first, so an unknown name throws
    * colNotFound even when there is no current row.
    */
   public final InputStream getAsciiStream(String columnName)
         throws SQLException
   {
      return getAsciiStream(findColumn(columnName));
   }
   public final BigDecimal getBigDecimal(String columnName)
         throws SQLException
   {
      return getBigDecimal(findColumn(columnName));
   }
   public final BigDecimal getBigDecimal(String columnName, int scale)
         throws SQLException
   {
      // The scale is ignored here too, as in the index form.
      return getBigDecimal(findColumn(columnName));
   }
   public final InputStream getBinaryStream(String columnName)
         throws SQLException
   {
      return getBinaryStream(findColumn(columnName));
   }
   public final boolean getBoolean(String columnName)
         throws SQLException
   {
      return getBoolean(findColumn(columnName));
   }
   public final byte getByte(String columnName)
         throws SQLException
   {
      return getByte(findColumn(columnName));
   }
   public final byte[] getBytes(String columnName)
         throws SQLException
   {
      return getBytes(findColumn(columnName));
   }
   public final Reader getCharacterStream(String columnName)
         throws SQLException
   {
      return getCharacterStream(findColumn(columnName));
   }
   public final float getFloat(String columnName)
         throws SQLException
   {
      return getFloat(findColumn(columnName));
   }
   public final Date getDate(String columnName)
         throws SQLException
   {
      return getDate(findColumn(columnName));
   }
   public final Date getDate(String columnName, Calendar cal)
         throws SQLException
   {
      return getDate(findColumn(columnName), cal);
   }
   public final double getDouble(String columnName)
         throws SQLException
   {
      return getDouble(findColumn(columnName));
   }
   public final int getInt(String columnName)
         throws SQLException
   {
      return getInt(findColumn(columnName));
   }
   public final long getLong(String columnName)
         throws SQLException
   {
      return getLong(findColumn(columnName));
   }
   public final Object getObject(String columnName)
         throws SQLException
   {
      return getObject(findColumn(columnName));
   }
   public final Object getObject(String columnName, Map map)
         throws SQLException
   {
      return getObject(findColumn(columnName), map);
   }
   public final short getShort(String columnName)
         throws SQLException
   {
      return getShort(findColumn(columnName));
   }
   public final String getString(String columnName)
         throws SQLException
   {
      return getString(findColumn(columnName));
   }
   public final Time getTime(String columnName)
         throws SQLException
   {
      return getTime(findColumn(columnName));
   }
   public final Time getTime(String columnName, Calendar cal)
         throws SQLException
   {
      return getTime(findColumn(columnName), cal);
   }
   public final Timestamp getTimestamp(String columnName)
         throws SQLException
   {
      return getTimestamp(findColumn(columnName));
   }
   public final Timestamp getTimestamp(String columnName, Calendar cal)
         throws SQLException
   {
      return getTimestamp(findColumn(columnName), cal);
   }
   public final InputStream getUnicodeStream(String columnName)
         throws SQLException
   {
      return getUnicodeStream(findColumn(columnName));
   }
   public final URL getURL(String columnName)
         throws SQLException
   {
      return getURL(findColumn(columnName));
   }
   public final Ref getRef(String columnName)
         throws SQLException
   {
      return getRef(findColumn(columnName));
   }
   public final Blob getBlob(String columnName)
         throws SQLException
   {
      return getBlob(findColumn(columnName));
   }
   public final Clob getClob(String columnName)
         throws SQLException
   {
      return getClob(findColumn(columnName));
   }
   public final Array getArray(String columnName)
         throws SQLException
   {
      return getArray(findColumn(columnName));
   }
   /**
    * Takes a 1-based JDBC index like the getters, so getType(1) returns resTypes[0]. It needs no
    * current row.
    */
   public final AbstractType getType(int columnIndex) {
      return resTypes[columnIndex-1];
   }
   public final ConversionContext getContext() {
      // Null after close.
      return resContext;
   }

   //---- JDBC 4 ------------------------------------------------------------

   public <T> T getObject(int columnIndex,Class<T> type) throws SQLException
   {
      // Chooses a typed getter by exact class identity, boxing the primitive results. Any class
      // not listed, including a subclass of a listed one, falls back to plain getObject and must
      // then pass the isInstance check. Primitive class literals such as int.class match no
      // branch, and isInstance is false for them, so they end in illegalArgument unless the value
      // is null.
      Object value;
      if (String.class == type) value = getString(columnIndex);
      else if (Integer.class == type) value = Integer.valueOf(getInt(columnIndex));
      else if (Long.class == type) value = Long.valueOf(getLong(columnIndex));
      else if (Double.class == type) value = Double.valueOf(getDouble(columnIndex));
      else if (Float.class == type) value = Float.valueOf(getFloat(columnIndex));
      else if (Short.class == type) value = Short.valueOf(getShort(columnIndex));
      else if (Byte.class == type) value = Byte.valueOf(getByte(columnIndex));
      else if (Boolean.class == type) value = Boolean.valueOf(getBoolean(columnIndex));
      else if (BigDecimal.class == type) value = getBigDecimal(columnIndex);
      else if (Date.class == type) value = getDate(columnIndex);
      else if (Time.class == type) value = getTime(columnIndex);
      else if (Timestamp.class == type) value = getTimestamp(columnIndex);
      else if (byte[].class == type) value = getBytes(columnIndex);
      else value = getObject(columnIndex);
      // a SQL NULL is null whatever the class asked for
      if (wasNull() || null == value)
         return null;
      // For example, asking for URL.class on a column whose getObject returns a String throws
      // illegalArgument, and the message names the 1-based column index.
      if (!type.isInstance(value))
         throw DefaultExceptions.illegalArgument("no conversion of column " + columnIndex + " to " + type.getName());
      return type.cast(value);
   }

   public <T> T getObject(String columnLabel,Class<T> type) throws SQLException
   {
      return getObject(findColumn(columnLabel), type);
   }

   /**
    * Only this object itself can be unwrapped; if it does not implement iface, the call throws
    * notSupported, because no inner object is consulted.
    */
   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      if (iface.isInstance(this))
         return iface.cast(this);
      throw DefaultExceptions.notSupported();
   }

   public boolean isClosed() throws SQLException
   {
      return isClosed;
   }

   /**
    * Agrees with unwrap: true exactly when unwrap would return this.
    */
   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      return iface.isInstance(this);
   }

   public int getHoldability() throws SQLException
   {
      // Fixed answer, given whether or not the set is closed.
      return CLOSE_CURSORS_AT_COMMIT;
   }

   public Reader getNCharacterStream(int columnIndex) throws SQLException
   {
      // National-character reads reuse the ordinary character conversion, so they behave exactly
      // like getCharacterStream and getString.
      return getCharacterStream(columnIndex);
   }

   public Reader getNCharacterStream(String columnLabel) throws SQLException
   {
      return getCharacterStream(columnLabel);
   }

   public String getNString(int columnIndex) throws SQLException
   {
      return getString(columnIndex);
   }

   public String getNString(String columnLabel) throws SQLException
   {
      return getString(columnLabel);
   }

   public NClob getNClob(int columnIndex) throws SQLException
   {
      // Thrown before any row or column check, so these getters fail the same way for any index or
      // label and in any state.
      throw DefaultExceptions.notSupported();
   }

   public NClob getNClob(String columnLabel) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public RowId getRowId(int columnIndex) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public RowId getRowId(String columnLabel) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public SQLXML getSQLXML(int columnIndex) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public SQLXML getSQLXML(String columnLabel) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateAsciiStream(int columnIndex,InputStream x,long length) throws SQLException
   {
      // All JDBC 4 update overloads, those with long lengths, without lengths, or with national or
      // XML types, throw notSupported. The older update methods are left to subclasses.
      throw DefaultExceptions.notSupported();
   }

   public void updateAsciiStream(int columnIndex,InputStream x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateAsciiStream(String columnLabel,InputStream x,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateAsciiStream(String columnLabel,InputStream x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBinaryStream(int columnIndex,InputStream x,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBinaryStream(int columnIndex,InputStream x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBinaryStream(String columnLabel,InputStream x,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBinaryStream(String columnLabel,InputStream x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBlob(int columnIndex,InputStream x,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBlob(int columnIndex,InputStream x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBlob(String columnLabel,InputStream x,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateBlob(String columnLabel,InputStream x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateCharacterStream(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateCharacterStream(int columnIndex,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateCharacterStream(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateCharacterStream(String columnLabel,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateClob(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateClob(int columnIndex,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateClob(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateClob(String columnLabel,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNCharacterStream(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNCharacterStream(int columnIndex,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNCharacterStream(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNCharacterStream(String columnLabel,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNClob(int columnIndex,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNClob(int columnIndex,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNClob(int columnIndex,NClob x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNClob(String columnLabel,Reader reader,long length) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNClob(String columnLabel,Reader reader) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNClob(String columnLabel,NClob x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNString(int columnIndex,String x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateNString(String columnLabel,String x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateRowId(int columnIndex,RowId x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateRowId(String columnLabel,RowId x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateSQLXML(int columnIndex,SQLXML x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void updateSQLXML(String columnLabel,SQLXML x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }
}
