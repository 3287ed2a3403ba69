/*
 * Makes the result set read-only: it reports CONCUR_READ_ONLY, rejects the row operations and the
 * pre-JDBC-4 update methods with notAllowed, and answers false to the row-changed questions.
 * Getters, fetch settings, warnings and close are inherited unchanged from AbstractResultSet,
 * while cursor movement, metadata and the current row are still left to subclasses. The JDBC 4
 * update overloads with long lengths or no length are not redeclared here and keep failing with
 * notSupported from the base class, so callers see two different exceptions depending on the
 * overload.
 */
package org.quadevex.jxdbcon;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

public abstract class AbstractResultSetRO extends AbstractResultSet {
   /**
    * Passes everything to the base constructor; the concurrency is fixed by the class, not by an
    * argument.
    */
   protected AbstractResultSetRO(
      int fetchDirection,
      int resultSetType,
      ConversionContext resContext,
      AbstractType[] resTypes)
   {
      super(fetchDirection, resultSetType, resContext, resTypes);
   }
   /**
    * Final, so no subclass can report itself as updatable while the update methods still reject
    * calls.
    */
   public final int getConcurrency() {
      return CONCUR_READ_ONLY;
   }
   /**
    * The row-operation methods are final and throw notAllowed before checking the closed state or
    * the current row, so they fail the same way in any state.
    */
   public final void insertRow()
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public final void updateRow()
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public final void deleteRow()
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   /**
    * refreshRow is rejected as well, even though it would change no data.
    */
   public final void refreshRow()
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   /**
    * Constant false, since no row can be inserted, updated or deleted through this set; the answer
    * does not depend on the cursor position or on close.
    */
   public final boolean rowInserted()
         throws SQLException
   {
      return false;
   }
   public final boolean rowUpdated()
         throws SQLException
   {
      return false;
   }
   public final boolean rowDeleted()
         throws SQLException
   {
      return false;
   }
   public final void cancelRowUpdates()
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   /**
    * With no insert row to move to, both moveToInsertRow and moveToCurrentRow are rejected, and
    * the cursor stays where it was.
    */
   public final void moveToInsertRow()
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public final void moveToCurrentRow()
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   /**
    * The column update methods are not final, unlike the row operations, so a subclass may
    * override any single one. These int-length stream forms are separate overloads from the
    * long-length and no-length forms in the base class.
    */
   public void updateAsciiStream(int columnIndex, InputStream x, int length)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBigDecimal(int columnIndex, BigDecimal x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBinaryStream(int columnIndex, InputStream x, int length)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBoolean(int columnIndex, boolean x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateByte(int columnIndex, byte x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBytes(int columnIndex, byte[] x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateCharacterStream(int columnIndex, Reader x, int length)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateDate(int columnIndex, Date x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateDouble(int columnIndex, double x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateFloat(int columnIndex, float x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateInt(int columnIndex, int x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateLong(int columnIndex, long x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   /**
    * Rejected like the other setters, regardless of whether the column is nullable.
    */
   public void updateNull(int columnIndex)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateShort(int columnIndex, short x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateString(int columnIndex, String x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateTime(int columnIndex, Time x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateTimestamp(int columnIndex, Timestamp x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateObject(int columnIndex, Object x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateArray(int columnIndex, Array x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBlob(int columnIndex, Blob x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateClob(int columnIndex, Clob x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateRef(int columnIndex, Ref x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   /**
    * The scale argument is ignored because the call fails before reading it.
    */
   public void updateObject(int columnIndex, Object x, int scale)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   /**
    * Name-based forms throw notAllowed without calling findColumn, so an unknown column name gives
    * notAllowed rather than colNotFound.
    */
   public void updateAsciiStream(String columnName, InputStream x, int length)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBigDecimal(String columnName, BigDecimal x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBinaryStream(String columnName, InputStream x, int length)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBoolean(String columnName, boolean x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateByte(String columnName, byte x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBytes(String columnName, byte[] x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateCharacterStream(String columnName, Reader x, int length)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateDate(String columnName, Date x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateDouble(String columnName, double x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateFloat(String columnName, float x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateInt(String columnName, int x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateLong(String columnName, long x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateNull(String columnName)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateObject(String columnName, Object x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateObject(String columnName, Object x, int scale)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateShort(String columnName, short x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateString(String columnName, String x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateTime(String columnName, Time x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateTimestamp(String columnName, Timestamp x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateArray(String columnName, Array x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateBlob(String columnName, Blob x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateClob(String columnName, Clob x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
   public void updateRef(String columnName, Ref x)
         throws SQLException
   {
      throw DefaultExceptions.notAllowed();
   }
}
