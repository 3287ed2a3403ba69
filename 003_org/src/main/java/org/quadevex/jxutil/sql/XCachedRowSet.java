/*
 * Holds a query result as an in-memory list of rows. Callers can scroll it, read columns, and
 * stage updates, inserts and deletes without touching the database until a writer is run. Rows
 * arrive through populate, either from a ResultSet wrapped in a reader or from any RowSetReader,
 * which is handed this object; acceptChanges later hands the whole object to a writer. Each cached
 * row keeps its original values, its changed values and a mask of changed columns, and those three
 * together decide whether it counts as updated, deleted or inserted. The cursor copies the current
 * row into a working buffer, so getters read that copy and updaters write to it; only updateRow or
 * insertRow store it back.
 */
package org.quadevex.jxutil.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Map;

import javax.sql.RowSetInternal;
import javax.sql.RowSetMetaData;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * The RowSetInternal methods (getParams, getConnection, setMetaData, getOriginal, getOriginalRow)
 * are the ones a reader or writer uses on this object; of these, getParams and getOriginalRow
 * always throw InternalError here.
 */
public class XCachedRowSet extends XAbstractRowSet implements RowSetInternal {
   /**
    * When non-null, execute populates from this reader instead of preparing and running the
    * statement.
    */
   RowSetReader reader;
   /**
    * When non-null, acceptChanges() uses this writer; otherwise each call makes a new
    * XSQLRowSetWriter.
    */
   RowSetWriter writer;
   /**
    * Set only through setMetaData, which also derives numCols; findColumn and getMetaData read it,
    * and getOriginal shares it with the original view.
    */
   XRowSetMetaData rsMeta;
   /**
    * When true, getWarnings, clearWarnings and wasNull throw the set-closed exception; the other
    * methods do not look at it.
    */
   boolean isClosed;

   /**
    * Shared state for the column types: each getter and updater sets the zero-based column on it
    * and passes it in, under a lock on this object; warnings and wasNull are also read from it.
    */
   ConversionContext resContext;
   /**
    * List of CachedRow in load order, followed by inserted rows; deleted rows stay in it and are
    * only skipped by navigation, so its size is not the visible row count.
    */
   ArrayList resRows;
   /**
    * One type object per column, indexed by zero-based column; each converts between the row array
    * and the JDBC getter or setter type.
    */
   AbstractType[] resTypes;
   /**
    * Cursor position in resRows: -1 is before first and resRows.size() is after last. While on the
    * insert row it holds the saved position encoded as -idx-1, so 2 becomes -3 and -1 becomes 0.
    */
   int idx = -1;
   /**
    * Navigation filters: deleted rows are skipped unless this is true, and inserted rows unless
    * the next flag is true; the original view turns the second one off.
    */
   boolean returnsDeletedRows = false;
   boolean returnsInsertedRows = true;
   /**
    * Set to resRows.size() on load, then lowered by deleteRow and raised by insertRow; the
    * position checks use it only to test for an empty set.
    */
   int numRows = 0;
   int numCols = 0;
   /**
    * Row under the cursor, or null before first or after last; it may be a deleted or inserted row
    * if the filters let those through.
    */
   CachedRow curRow;
   /**
    * Working copy of curRow's values as an Object[]; getters throw noCurrentRow when it is null,
    * and updaters write into it. On the insert row it is a fresh all-null array.
    */
   Object resData;
   /**
    * Columns changed in resData since the last validateRow; it is cloned from the row, so staged
    * changes don't alter the stored mask until updateRow.
    */
   BitSet updMask;
   /**
    * True once any updater has written resData; validateRow clears it, so moving, cancelling or
    * committing resets it.
    */
   boolean rowUpdateInProgress = false;

   /**
    * Starts empty: resRows is null, so navigation returns false and getters throw noCurrentRow
    * until populate or setRows runs.
    */
   public XCachedRowSet() {
   }

   /**
    * Builds the view returned by getOriginal: it shares the row list, context and types with its
    * parent and hides inserted rows, which have no original values.
    */
   private XCachedRowSet(ArrayList resRows, ConversionContext resContext,
         AbstractType[] resTypes) {
      this.resRows = resRows;
      this.resContext = resContext;
      this.resTypes = resTypes;
      this.returnsInsertedRows = false;
   }

   public void populate(ResultSet rs) throws SQLException {
      // Wraps the result set in an XRSRowSetReader and loads through the reader path below.
      populate(new XRSRowSetReader(rs));
   }

   public void populate(RowSetReader rowSetReader) throws SQLException {
      // The reader is handed this object and must leave resRows set, because its size is read
      // right after. The cursor is then put before first; without this reset an earlier position
      // could point past the new list.
      rowSetReader.readData(this);
      this.idx = -1;
      this.numRows = this.resRows.size();
      this.curRow = null;
      this.resData = null;
   }

   /**
    * Swaps in a new row list, context and types and recounts numRows, but leaves idx, curRow and
    * resData alone; populate resets the cursor after its reader returns.
    */
   public void setRows(ArrayList rows, ConversionContext resultSetContext,
         AbstractType[] resultSetTypes) {
      resRows = rows;
      resContext = resultSetContext;
      resTypes = resultSetTypes;
      numRows = resRows.size();
   }

   public boolean acceptChanges(RowSetWriter rowSetWriter) throws SQLException {
      // Hands this whole object to the writer and returns its result; the writer decides which
      // rows get written.
      return rowSetWriter.writeData(this);
   }

   public boolean acceptChanges() throws SQLException {
      // A fresh XSQLRowSetWriter is created on each call when no writer was set.
      return acceptChanges(null == writer ? new XSQLRowSetWriter() : writer);
   }

   public void setReturnsDeletedRows(boolean b) {
      returnsDeletedRows = b;
   }

   public boolean getReturnsDeletedRows() {
      return returnsDeletedRows;
   }

   public String toString() {
      // Debug dump of the fields; resRows prints through CachedRow.toString, so each row shows its
      // original values, mask and current values.
      StringBuffer b = new StringBuffer("XCachedRowSet(");
      b.append(super.toString());
      if (null != reader) {
         b.append("Reader:").append(reader);
      }
      if (null != writer) {
         b.append("Writer:").append(writer);
      }
      b.append("returnsDeletedRows:").append(returnsDeletedRows);
      b.append("numCols:").append(numCols);
      b.append("Meta:").append(rsMeta);
      b.append("isClosed:").append(isClosed);
      b.append("resContext:").append(resContext);
      b.append("resTypes:").append(Arrays.asList(resTypes));
      b.append("resRows:").append(resRows);
      b.append("idx:").append(idx);
      b.append("numRows:").append(numRows);
      return b.toString();
   }

   /*
    * Methods implemented in terms of existing interfaces
    */
   public Connection getConnection() throws SQLException {
      // Delegates to the inherited prepareConnection, the same call execute uses before preparing
      // the statement.
      return prepareConnection();
   }

   public ResultSet getOriginal() throws SQLException {
      // Returns a second row set over the same row list that shows original values. Its
      // validateRow points resData straight at oldData, and its constructor hides inserted rows;
      // deleted rows are skipped too, because returnsDeletedRows starts false. It keeps its own
      // cursor, separate from this one.
      return new XCachedRowSet(resRows, resContext, resTypes) {
         {
            // Instance initializer of the anonymous subclass: copies the parent's metadata so that
            // findColumn and getMetaData work on the view.
            rsMeta = XCachedRowSet.this.rsMeta;
            numRows = resRows.size();
         }
         protected boolean validateRow() {
            // There is no clone here, unlike the base validateRow: resData is the row's own
            // original array.
            resData = curRow.oldData;
            return true;
         }
      };
   }

   public ResultSet getOriginalRow() throws SQLException {
      // Always throws InternalError, an Error rather than a SQLException, so callers that catch
      // SQLException will not catch it.
      throw new InternalError("notyet");
   }

   public Object[] getParams() throws SQLException {
      // Also always throws InternalError.
      throw new InternalError("nonsense");
   }

   public void setMetaData(RowSetMetaData rowSetMetaData) throws SQLException {
      // Because of the cast, only XRowSetMetaData is accepted; any other RowSetMetaData fails with
      // ClassCastException. numCols sizes the blank buffer made by moveToInsertRow.
      rsMeta = (XRowSetMetaData) rowSetMetaData;
      numCols = rsMeta.getColumnCount();
   }

   public void execute() throws SQLException {
      // With no reader, the statement is prepared on the inherited connection, the stored
      // parameters are replayed into it and the query result is loaded; otherwise the reader
      // supplies the rows.
      if (null == reader) {
         PreparedStatement ps = prepareStatement(prepareConnection());
         replayParameters(ps);
         populate(ps.executeQuery());
      } else {
         populate(this.reader);
      }
   }

   /**
    * Fetch hints are accepted and ignored, and the matching getters report 0.
    */
   public void setFetchDirection(int dir) throws SQLException {
   }

   public void setFetchSize(int rows) throws SQLException {
   }

   public int getFetchDirection() throws SQLException {
      return 0;
   }

   public int getFetchSize() throws SQLException {
      return 0;
   }

   /**
    * Does nothing: isClosed keeps its value and the cached rows are kept.
    */
   public void close() throws SQLException {
   }

   /*
    * Methods which serve no purpose in this implementation
    */
   public Statement getStatement() throws SQLException { return null; } 
   /**
    * Like getStatement above, these return fixed values whatever the row set holds.
    */
   public int getType() throws SQLException { return 0; }
   public int getConcurrency() throws SQLException { return 0; }
   public String getCursorName() throws SQLException { return ""; }

   /*
    * Methods required by ResultSet and implemented in terms of local methods.
    */
   public final SQLWarning getWarnings() throws SQLException {
      if (isClosed) {
         throw AbstractExceptions.setClosed();
      }
      // Warnings come from the shared context that every getter and updater passes to the column
      // types.
      return resContext.getWarnings();
   }

   public final void clearWarnings() throws SQLException {
      if (isClosed) {
         throw AbstractExceptions.setClosed();
      }
      resContext.clearWarnings();
   }

   public ResultSetMetaData getMetaData() throws SQLException {
      return rsMeta;
   }

   public boolean rowDeleted() throws SQLException {
      // Answered from CachedRow's state; before first or after last curRow is null, and this
      // throws NullPointerException.
      return curRow.isDeleted();
   }

   public boolean rowInserted() throws SQLException {
      return curRow.isInserted();
   }

   public boolean rowUpdated() throws SQLException {
      // Also true when an updater has changed the working copy but updateRow has not stored it
      // yet.
      return curRow.isUpdated() || rowUpdateInProgress;
   }

   public boolean isBeforeFirst() throws SQLException {
      // An empty set (numRows 0) is never reported as before first or after last.
      return numRows > 0 && idx == -1;
   }

   public boolean isAfterLast() throws SQLException {
      // The end is marked by the list size, not numRows, because deleted rows stay in the list.
      return numRows > 0 && idx >= resRows.size();
   }

   public boolean isFirst() throws SQLException {
      // True when every row before idx is deleted. Only deletion counts; the returnsDeletedRows
      // and returnsInsertedRows filters that relative applies are not consulted. Example: rows [A
      // deleted, B] with the cursor on B give true.
      if (numRows == 0 || idx == -1 || curRow == null) {
         return false;
      }
      for (int i = idx-1; i >= 0; i--) {
         if (! ((CachedRow)resRows.get(i)).isDeleted()) {
            return false;
         }
      }
      return true;
   }

   public boolean isLast() throws SQLException {
      // Mirror of isFirst: scans forward for any row that is not deleted.
      if (numRows == 0 || idx == -1 || curRow == null) {
         return false;
      }
      for (int i = idx+1; i < resRows.size(); i++) {
         if (! ((CachedRow)resRows.get(i)).isDeleted()) {
            return false;
         }
      }
      return true;
   }

   public int getRow() throws SQLException {
      // Reports idx+1, the position in the full list, so hidden rows still count: with [A, B
      // deleted, C] on C it returns 3.
      return idx < 0 || numRows <= 0 || idx >= resRows.size() ? 0 : idx+1;
   }

   public boolean next() throws SQLException {
      // next and previous are one-step relative moves, so they skip hidden rows the same way.
      return relative(1);
   }

   public boolean previous() throws SQLException {
      return relative(-1);
   }

   public void beforeFirst() throws SQLException {
      // Clearing resData makes getters throw noCurrentRow until the cursor lands on a row again.
      idx = -1;
      curRow = null;
      resData = null;
   }

   public void afterLast() throws SQLException {
      // With no rows loaded, the position is left as it is.
      if (null == resRows) {
         return;
      }
      idx = resRows.size();
      curRow = null;
      resData = null;
   }

   public boolean first() throws SQLException {
      // first and last map to absolute(1) and absolute(-1): the first or last row that passes the
      // filters.
      return absolute(1);
   }

   public boolean last() throws SQLException {
      return absolute(-1);
   }

   public boolean absolute(int row) throws SQLException {
      if (null == resRows) {
         return false;
      }
      // A negative row counts back from one past the end, so -1 is the last visible row; a
      // positive row counts forward from before first. Asking for more rows than are visible runs
      // off the end: with 3 visible rows, absolute(-5) leaves the cursor before first and returns
      // false.
      if (row < 0) {
         idx = resRows.size();
         return relative(row);
      } else {
         idx = -1;
         return relative(row);
      }
   }

   public boolean relative(int rows) throws SQLException {
      // Moves one row at a time and counts only rows that pass the deleted and inserted filters.
      // Running off either end parks the cursor before first or after last with no current row and
      // returns false.
      if (resRows == null) {
         return false;
      } else if (rows == 0) {
         // A zero move re-checks the current position: it is true whenever there is a working row,
         // including the insert row.
         return resData != null;
      } else if (rows > 0) {
         // Already after last: there is nothing ahead, and the cursor stays put.
         if (idx == resRows.size()) {
            return false;
         }
         while (rows > 0) {
            while (true) {
               // The inner loop moves at least once and keeps going past hidden rows; reaching the
               // list size means no further visible row exists.
               if (++idx == resRows.size()) {
                  curRow = null;
                  resData = null;
                  return false;
               }
               curRow = (CachedRow)resRows.get(idx);
               // Worked case: [A, B deleted, C] from before first with rows 2 visits A (count 1),
               // skips B, and stops on C (count 0).
               if ((! curRow.isDeleted() || returnsDeletedRows)
                     && (! curRow.isInserted() || returnsInsertedRows)) {
                  break;
               }
            }
            rows--;
         }
         // The move ends by loading the reached row into the working buffer; the original view
         // overrides this step.
         return validateRow();
      } else {
         // Already before first, so there is nothing behind.
         if (idx < 0) {
            return false;
         }
         while (rows < 0) {
            while (true) {
               // Reaching -1 leaves the cursor before first with no current row.
               if (--idx == -1) {
                  curRow = null;
                  resData = null;
                  return false;
               }
               curRow = (CachedRow)resRows.get(idx);
               if ((! curRow.isDeleted() || returnsDeletedRows)
                     && (! curRow.isInserted() || returnsInsertedRows)) {
                  break;
               }
            }
            rows++;
         }
         return validateRow();
      }
   }

   protected boolean validateRow() {
      // Prefers the changed values and falls back to the original ones, so a deleted row shows its
      // original values. Cloning keeps updaters from writing into the stored row before updateRow.
      resData = (curRow.curData == null ? curRow.oldData : curRow.curData);
      resData = ((Object[])resData).clone();
      updMask = curRow.updMask;
      // The mask is cloned too, or a fresh empty one is used for rows never changed, so staged
      // column marks don't leak into the row.
      updMask = (null == updMask) ? new BitSet() : (BitSet)updMask.clone();
      rowUpdateInProgress = false;
      return true;
   }

   public void deleteRow() throws SQLException {
      // Marks curRow deleted by giving it an empty mask and dropping its changed values, which is
      // what CachedRow.isDeleted checks when oldData exists. The row stays in resRows, the cursor
      // does not move, and resData keeps its values until the next move.
      curRow.updMask = new BitSet();
      curRow.curData = null;
      numRows--;
   }

   public void insertRow() throws SQLException {
      // Null oldData is what marks the row inserted. The row takes a copy of the insert buffer.
      CachedRow newRow = new CachedRow(null);
      newRow.curData = ((Object[])resData).clone();
      // A saved after-last position moves along so it stays past the new row.
      if (-idx-1 == resRows.size()) {
         // Example: with 5 rows, a saved after-last idx of -6 becomes -7; after the add the size
         // is 6, and moveToCurrentRow decodes -7 to 6, still after last.
         idx--;
      }
      resRows.add(newRow);
      numRows++;
   }

   public void moveToCurrentRow() throws SQLException {
      // Decodes the position saved by moveToInsertRow, so the two calls must be paired; calling
      // this on its own would flip a real position into a negative one. Example: -3 becomes 2.
      idx = -idx-1;
      // The saved position was before first or after last, so there is no current row to restore.
      if (-1 == idx || idx == resRows.size()) {
         curRow = null;
         resData = null;
         updMask = null;
      } else {
         // Reloads the row's stored values, which discards whatever was staged in the insert
         // buffer.
         curRow = (CachedRow)resRows.get(idx);
         validateRow();
      }
   }
   public void moveToInsertRow() throws SQLException {
      // Saves the cursor by encoding idx as -idx-1; curRow is left as it was, so rowDeleted and
      // similar calls still report on the row left behind.
      idx = -idx-1;
      // Blank buffer of numCols nulls with an empty mask; updaters fill it before insertRow copies
      // it.
      resData = new Object[numCols];
      updMask = new BitSet();
   }

   public void refreshRow() throws SQLException {
      // Drops the stored changes, so the row is back to its original values and isUpdated turns
      // false, then reloads the working copy from those values.
      curRow.updMask = null;
      curRow.curData = null;
      validateRow();
   }

   public void cancelRowUpdates() throws SQLException {
      // Discards staged updates by reloading the working copy from the stored row.
      validateRow();
   }

   public void updateRow() throws SQLException {
      // Stores the working buffer and its mask into the row, which makes a loaded row count as
      // updated. validateRow then clones both again; without that, later updaters would edit the
      // array now stored in the row.
      curRow.curData = resData;
      curRow.updMask = updMask;
      validateRow();
   }

   public final boolean wasNull() throws SQLException {
      if (isClosed) {
         throw AbstractExceptions.setClosed();
      }
      // Answered by resContext, the same shared object that every getter passes to its column
      // type.
      return resContext.wasNull();
   }

   public int findColumn(String columnName) throws SQLException {
      // Case-insensitive linear scan over the 1-based metadata columns; with duplicate names the
      // lowest index wins, and no match throws colNotFound.
      for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
         if (rsMeta.getColumnName(i).equalsIgnoreCase(columnName)) {
            return i;
         }
      }
      throw AbstractExceptions.colNotFound(columnName);
   }

   public final InputStream getAsciiStream(int columnIndex)
         throws SQLException {
      // Every getter has this shape. With no working row it throws noCurrentRow. Otherwise, under
      // a lock on resContext, the 1-based index is made 0-based, set on the context and handed
      // with resData to that column's type, so two threads cannot interleave one set and another
      // read.
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         // Pre-decrement: column 1 becomes index 0 for both the context and resTypes.
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getAsciiStream(resData, resContext);
      }
   }

   public final BigDecimal getBigDecimal(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getBigDecimal(resData, resContext);
      }
   }

   public final InputStream getBinaryStream(int columnIndex)
            throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getBinaryStream(resData, resContext);
      }
   }

   public final boolean getBoolean(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getBoolean(resData, resContext);
      }
   }

   public final byte getByte(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getByte(resData, resContext);
      }
   }

   public final byte[] getBytes(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getBytes(resData, resContext);
      }
   }

   public final Reader getCharacterStream(int columnIndex)
            throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getCharacterStream(resData, resContext);
      }
   }

   public final Date getDate(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getDate(resData, resContext);
      }
   }

   public final double getDouble(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getDouble(resData, resContext);
      }
   }

   public final float getFloat(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getFloat(resData, resContext);
      }
   }

   public final int getInt(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getInt(resData, resContext);
      }
   }

   public final long getLong(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getLong(resData, resContext);
      }
   }

   public final Object getObject(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getObject(resData, resContext);
      }
   }

   public final short getShort(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getShort(resData, resContext);
      }
   }

   public final String getString(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getString(resData, resContext);
      }
   }

   public final Time getTime(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getTime(resData, resContext);
      }
   }

   public final Timestamp getTimestamp(int columnIndex)
            throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getTimestamp(resData, resContext);
      }
   }

   public final InputStream getUnicodeStream(int columnIndex)
            throws SQLException {
      // Reads the column as a string, then encodes it as UTF-8; a SQL NULL stays null. Example:
      // "é" gives a two-byte stream.
      String unicodeValue = getString(columnIndex);
      if (null == unicodeValue) {
         return null;
      }
      try {
         return new ByteArrayInputStream(unicodeValue.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
         // Every Java platform must support UTF-8, so this catch only satisfies the checked
         // exception.
         throw new InternalError("UTF-8 must be supported");
      }
   }

   public final URL getURL(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getURL(resData, resContext);
      }
   }

   public final Array getArray(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getArray(resData, resContext);
      }
   }

   public final Blob getBlob(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getBlob(resData, resContext);
      }
   }

   public final Clob getClob(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getClob(resData, resContext);
      }
   }

   public final Ref getRef(int columnIndex) throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getRef(resData, resContext);
      }
   }


   // Deprecated ResultSet methods
   public final BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
      // ignoring scale
      return getBigDecimal(columnIndex);
   }

   // Advanced ResultSet methods
   public final Date getDate(int columnIndex, Calendar cal)
            throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         // The calendar overloads pass cal through to the column type unchanged.
         return resTypes[columnIndex].getDate(resData, cal, resContext);
      }
   }

   public final Object getObject(int columnIndex, Map map)
            throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         // The type map also goes to the column type unchanged.
         return resTypes[columnIndex].getObject(resData, map, resContext);
      }
   }

   public final Time getTime(int columnIndex, Calendar cal)
            throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getTime(resData, cal, resContext);
      }
   }

   public final Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException {
      if (null == resData) {
         throw AbstractExceptions.noCurrentRow();
      }
      synchronized (resContext) {
         resContext.set(--columnIndex);
         return resTypes[columnIndex].getTimestamp(resData, cal, resContext);
      }
   }

   public final InputStream getAsciiStream(String columnName)
            throws SQLException {
      // Name-based getters resolve the name with findColumn and reuse the index versions, so an
      // unknown name throws colNotFound before any row check.
      return getAsciiStream(findColumn(columnName));
   }

   public final BigDecimal getBigDecimal(String columnName)
            throws SQLException {
      return getBigDecimal(findColumn(columnName));
   }

   public final BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
      // The scale argument is dropped here as well.
      return getBigDecimal(findColumn(columnName));
   }

   public final InputStream getBinaryStream(String columnName)
            throws SQLException {
      return getBinaryStream(findColumn(columnName));
   }

   public final boolean getBoolean(String columnName) throws SQLException {
      return getBoolean(findColumn(columnName));
   }

   public final byte getByte(String columnName) throws SQLException {
      return getByte(findColumn(columnName));
   }

   public final byte[] getBytes(String columnName) throws SQLException {
      return getBytes(findColumn(columnName));
   }

   public final Reader getCharacterStream(String columnName)
            throws SQLException {
      return getCharacterStream(findColumn(columnName));
   }

   public final float getFloat(String columnName) throws SQLException {
      return getFloat(findColumn(columnName));
   }

   public final Date getDate(String columnName) throws SQLException {
      return getDate(findColumn(columnName));
   }

   public final Date getDate(String columnName, Calendar cal)
            throws SQLException {
      return getDate(findColumn(columnName), cal);
   }

   public final double getDouble(String columnName) throws SQLException {
      return getDouble(findColumn(columnName));
   }

   public final int getInt(String columnName) throws SQLException {
      return getInt(findColumn(columnName));
   }

   public final long getLong(String columnName) throws SQLException {
      return getLong(findColumn(columnName));
   }

   public final Object getObject(String columnName) throws SQLException {
      return getObject(findColumn(columnName));
   }

   public final Object getObject(String columnName, Map map)
            throws SQLException {
      return getObject(findColumn(columnName), map);
   }

   public final short getShort(String columnName) throws SQLException {
      return getShort(findColumn(columnName));
   }

   public final String getString(String columnName) throws SQLException {
      return getString(findColumn(columnName));
   }

   public final Time getTime(String columnName) throws SQLException {
      return getTime(findColumn(columnName));
   }

   public final Time getTime(String columnName, Calendar cal)
            throws SQLException {
      return getTime(findColumn(columnName), cal);
   }

   public final Timestamp getTimestamp(String columnName)
            throws SQLException {
      return getTimestamp(findColumn(columnName));
   }

   public final Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException {
      return getTimestamp(findColumn(columnName), cal);
   }

   public final InputStream getUnicodeStream(String columnName)
            throws SQLException {
      return getUnicodeStream(findColumn(columnName));
   }

   public final URL getURL(String columnName) throws SQLException {
      return getURL(findColumn(columnName));
   }

   public final Ref getRef(String columnName) throws SQLException {
      return getRef(findColumn(columnName));
   }

   public final Blob getBlob(String columnName) throws SQLException {
      return getBlob(findColumn(columnName));
   }

   public final Clob getClob(String columnName) throws SQLException {
      return getClob(findColumn(columnName));
   }

   public final Array getArray(String columnName) throws SQLException {
      return getArray(findColumn(columnName));
   }

   /*
    * JDBC 2
    * Updater methods
    */
   public final void updateAsciiStream(int columnIndex, InputStream x, int length)
         throws SQLException {
      // Every updater has this shape. The 1-based index becomes 0-based, and the type writes x
      // into resData under the context lock. Then the column is marked in updMask and
      // rowUpdateInProgress is set. Nothing reaches the cached row until updateRow or insertRow,
      // and a move or cancelRowUpdates discards it.
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setAsciiStream(resData, x, length, resContext);
      }
      // The mask bit is set only after the type call returns, so a conversion that throws leaves
      // no mark.
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setBigDecimal(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateBinaryStream(int columnIndex, InputStream x, int length)
         throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setBinaryStream(resData, x, length, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateBoolean(int columnIndex, boolean x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setBoolean(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateByte(int columnIndex, byte x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setByte(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateBytes(int columnIndex, byte[] x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setBytes(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateCharacterStream(int columnIndex, Reader x, int length)
         throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setCharacterStream(resData, x, length, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateDate(int columnIndex, Date x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setDate(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateDouble(int columnIndex, double x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setDouble(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateFloat(int columnIndex, float x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setFloat(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateInt(int columnIndex, int x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setInt(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateLong(int columnIndex, long x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setLong(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateNull(int columnIndex) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         // Stores the type's null form; it still counts as a change, so the column is marked.
         resTypes[columnIndex].setNull(resData, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateShort(int columnIndex, short x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setShort(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateString(int columnIndex, String x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setString(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateTime(int columnIndex, Time x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setTime(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setTimestamp(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateObject(int columnIndex, Object x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setObject(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateArray(int columnIndex, Array x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setArray(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateBlob(int columnIndex, Blob x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setBlob(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateClob(int columnIndex, Clob x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setClob(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateRef(int columnIndex, Ref x) throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         resTypes[columnIndex].setRef(resData, x, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateObject(int columnIndex, Object x, int scale)
         throws SQLException {
      --columnIndex;
      synchronized (resContext) {
         resContext.set(columnIndex);
         // The scale variant passes scale through to the type's setObject.
         resTypes[columnIndex].setObject(resData, x, scale, resContext);
      }
      updMask.set(columnIndex);
      rowUpdateInProgress = true;
   }

   public final void updateAsciiStream(String columnName, InputStream x, int length)
         throws SQLException {
      // Name-based updaters resolve through findColumn first, so an unknown name throws before any
      // value is written.
      updateAsciiStream(findColumn(columnName), x, length);
   }

   public final void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
      updateBigDecimal(findColumn(columnName), x);
   }

   public final void updateBinaryStream(String columnName, InputStream x, int length)
         throws SQLException {
      updateBinaryStream(findColumn(columnName), x, length);
   }

   public final void updateBoolean(String columnName, boolean x) throws SQLException {
      updateBoolean(findColumn(columnName), x);
   }

   public final void updateByte(String columnName, byte x) throws SQLException {
      updateByte(findColumn(columnName), x);
   }

   public final void updateBytes(String columnName, byte[] x) throws SQLException {
      updateBytes(findColumn(columnName), x);
   }

   public final void updateCharacterStream(String columnName, Reader x, int length)
         throws SQLException {
      updateCharacterStream(findColumn(columnName), x, length);
   }

   public final void updateDate(String columnName, Date x) throws SQLException {
      updateDate(findColumn(columnName), x);
   }

   public final void updateDouble(String columnName, double x) throws SQLException {
      updateDouble(findColumn(columnName), x);
   }

   public final void updateFloat(String columnName, float x) throws SQLException {
      updateFloat(findColumn(columnName), x);
   }

   public final void updateInt(String columnName, int x) throws SQLException {
      updateInt(findColumn(columnName), x);
   }

   public final void updateLong(String columnName, long x) throws SQLException {
      updateLong(findColumn(columnName), x);
   }

   public final void updateNull(String columnName) throws SQLException {
      updateNull(findColumn(columnName));
   }

   public final void updateObject(String columnName, Object x) throws SQLException {
      updateObject(findColumn(columnName), x);
   }

   public final void updateObject(String columnName, Object x, int scale)
         throws SQLException {
      updateObject(findColumn(columnName), x, scale);
   }

   public final void updateShort(String columnName, short x) throws SQLException {
      updateShort(findColumn(columnName), x);
   }

   public final void updateString(String columnName, String x) throws SQLException {
      updateString(findColumn(columnName), x);
   }

   //JDBC 2.0 Updateable ResultSet contd.

   public final void updateTime(String columnName, Time x) throws SQLException {
      updateTime(findColumn(columnName), x);
   }

   public final void updateTimestamp(String columnName, Timestamp x)
         throws SQLException {
      updateTimestamp(findColumn(columnName), x);
   }

   public final void updateArray(String columnName, Array x) throws SQLException {
      updateArray(findColumn(columnName), x);
   }

   public final void updateBlob(String columnName, Blob x) throws SQLException {
      updateBlob(findColumn(columnName), x);
   }

   public final void updateClob(String columnName, Clob x) throws SQLException {
      updateClob(findColumn(columnName), x);
   }

   public final void updateRef(String columnName, Ref x) throws SQLException {
      updateRef(findColumn(columnName), x);
   }

   /**
    * One cached row held in three fields. Loaded and unchanged: mask and curData are null.
    * Updated: all three are set. Deleted: oldData and mask are set, curData is null. Inserted:
    * oldData is null.
    */
   static class CachedRow {
      /**
       * Values as loaded; null only for rows added by insertRow.
       */
      final Object oldData;
      /**
       * Columns changed by the last updateRow; deleteRow leaves an empty mask here.
       */
      BitSet updMask;
      /**
       * Changed values; null for an unchanged or deleted row.
       */
      Object curData;
      public CachedRow(Object oldRow) {
         oldData = oldRow;
         updMask = null;
         curData = null;
      }
      public boolean isDeleted() {
         // Requires a non-null mask, so a never-changed row, whose mask and curData are both null,
         // is not taken as deleted.
         return (oldData != null && updMask != null && curData == null);
      }
      public boolean isInserted() {
         // The deleted and updated tests both require oldData, so an inserted row never reports as
         // either.
         return oldData == null;
      }
      public boolean isUpdated() {
         return (oldData != null && updMask != null && curData != null);
      }

      public String toString() {
         StringBuffer b = new StringBuffer("CR:");
         // Arrays are printed as lists because Object[].toString shows only an identity string.
         b.append(null == oldData ? "null" : Arrays.asList((Object[])oldData).toString())
          .append(",").append(updMask).append(",").append(
        		  null == curData ? "null" : Arrays.asList((Object[])curData).toString());
         return b.toString();
      }
   }
}
