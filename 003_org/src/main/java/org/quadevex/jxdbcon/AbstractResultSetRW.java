/*
 * Implements the JDBC update methods for a result set whose concurrency is reported as updatable.
 * Each index-based update turns the 1-based JDBC column number into a 0-based one and stores it in
 * the shared context resContext. It then hands the current row buffer resData, the value and the
 * context to that column's AbstractType in resTypes, which writes the value, all while holding the
 * context's lock. Each name-based update resolves the column with findColumn and delegates to the
 * index overload. As a result, locking and index conversion are written only once per value kind.
 */
package org.quadevex.jxdbcon;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/*****
* Verallgemeinerung von org.quadevex.jxdbcon.AbstractResultSetRW<br>
* Basisklasse für alle Resultsets mit ResultSet.CONCUR_UPDATABLE<br>
* <p>
* Zusaetzlich zu {@link org.quadevex.jxdbcon.AbstractResultSetRO} wird Update geregelt<br>
* <p>
* public abstract class AbstractResultSetRW
*/
public abstract class AbstractResultSetRW extends AbstractResultSet
{
   /***
   * Konstruktur.
   * @param type wird nicht geprueft
   */
   public AbstractResultSetRW(int type, int conCurrency,
                                  ConversionContext x, AbstractType t[])
   {
      // All four arguments go to the superclass unchanged; getConcurrency below reports updatable
      // whatever value arrives as conCurrency.
      super(type, conCurrency, x, t);
   }

   //****************************************************************************
   //                                                                      java.sql.*

   public final int getConcurrency()
   {
      // The value is fixed rather than taken from the constructor's conCurrency, and the method is
      // final, so subclasses cannot report a different concurrency.
      return ResultSet.CONCUR_UPDATABLE;
   }

   /**
    * Pattern shared by every index-based update: lock resContext, decrement the 1-based index to
    * 0-based, record it in the context, then let the column's type write into resData. The context
    * must hold the index before the setter runs, and the lock keeps another thread from changing
    * it in between. Example: updateInt(1, 7) sets context index 0 and calls resTypes[0].setInt. An
    * index of 0 or above the column count is not checked here before resTypes[index] is read.
    */
   public final void updateAsciiStream(int index, InputStream inputSt, int l)
      throws SQLException
   {synchronized(resContext) 
         {resContext.set(--index);resTypes[index].setAsciiStream(resData, inputSt, l, resContext);}}

   /**
    * A null value reaches the column type's setter as is; how it is stored is decided by that
    * type.
    */
   public final void updateBigDecimal(int index, BigDecimal x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setBigDecimal(resData, x, resContext);}}//x may be null

   /**
    * The length l is passed on unchanged with the stream; this method itself neither reads nor
    * closes the stream.
    */
   public final void updateBinaryStream(int index, InputStream inputSt, int l) throws SQLException
      {synchronized(resContext) 
         {resContext.set(--index);resTypes[index].setBinaryStream(resData, inputSt, l, resContext);}}

   /**
    * Primitive arguments cannot carry null; storing SQL NULL in a column goes through updateNull
    * instead.
    */
   public final void updateBoolean(int index, boolean x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setBoolean(resData, x, resContext);}}

   public final void updateByte(int index, byte x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setByte(resData, x, resContext);}}

   public final void updateBytes(int index, byte x[])
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setBytes(resData, x, resContext);}}//x may be null

   public final void updateCharacterStream(int index, java.io.Reader x, int l)
      throws SQLException
   {synchronized(resContext) 
      {resContext.set(--index);resTypes[index].setCharacterStream(resData, x, l, resContext);}}

   public final void updateDate(int index, Date x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setDate(resData, x, resContext);}}//x may be null

   public final void updateDouble(int index, double x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setDouble(resData, x, resContext);}}

   public final void updateFloat(int index, float x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setFloat(resData, x, resContext);}}

   public final void updateInt(int index, int x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setInt(resData, x, resContext);}}

   public final void updateLong(int index, long x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setLong(resData, x, resContext);}}

   /**
    * Only the buffer and the context are passed, so the column type alone decides how the null is
    * recorded in resData.
    */
   public final void updateNull(int index)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setNull(resData, resContext);}}

   public final void updateShort(int index, short x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setShort(resData, x, resContext);}}

   public final void updateString(int index, String x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setString(resData, x, resContext);}}//x may be null

   public final void updateTime(int index, java.sql.Time x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setTime(resData, x, resContext);}}//x may be null

   public final void updateTimestamp(int index, java.sql.Timestamp x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setTimestamp(resData, x, resContext);}}//x may be null

   /**
    * Dispatches to the column type's generic setObject; which Java classes are accepted and how
    * they are converted is decided by that AbstractType.
    */
   public final void updateObject(int index, Object x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setObject(resData, x, resContext);}
}//x may be null

   public final void updateArray(int index, Array x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setArray(resData, x, resContext);}}

   public final void updateBlob (int index, Blob x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setBlob(resData, x, resContext);}}

   public final void updateClob(int index, Clob x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setClob(resData, x, resContext);}}

   public final void updateRef(int index, Ref x)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setRef(resData, x, resContext);}}

   /**
    * The int argument is handed on unchanged as the third parameter of setObject, in the place of
    * JDBC's scaleOrLength; it is not interpreted here.
    */
   public final void updateObject(int index, Object x, int i)
      throws SQLException
   {synchronized(resContext) {resContext.set(--index);resTypes[index].setObject(resData, x, i, resContext);}}

   /**
    * Name variants resolve the column with findColumn, which yields JDBC's 1-based number, and
    * then call the index overload. Example: with NOTE as the second column,
    * updateAsciiStream("NOTE", s, 10) becomes updateAsciiStream(2, s, 10) and then context index
    * 1.
    */
   public final void updateAsciiStream(String name, InputStream s, int l) throws SQLException 
   {updateAsciiStream(findColumn(name),  s,  l);}

   /**
    * b may be null; it passes through both overloads to the type setter untouched.
    */
   public final void updateBigDecimal(String name, BigDecimal b) throws SQLException
                                                                {updateBigDecimal(findColumn(name),b);}

   public final void updateBinaryStream(String name, InputStream s, int i)  throws SQLException
                                                                {updateBinaryStream(findColumn(name),s,i);}

   public final void updateBoolean(String name, boolean x)  throws SQLException
                                                                {updateBoolean(findColumn(name),x);}

   public final void updateByte(String name, byte x)  throws SQLException
                                                                {updateByte(findColumn(name),x);}

   public final void updateBytes(String name, byte[] x)  throws SQLException
                                                                {updateBytes(findColumn(name),x);}

   public final void updateCharacterStream(String name, java.io.Reader s, int x)  throws SQLException
                                                                {updateCharacterStream(findColumn(name),s,x);}

   public final void updateDate(String name, Date x)  throws SQLException
                                                                {updateDate(findColumn(name),x);}

   public final void updateDouble(String name, double x)  throws SQLException
                                                                {updateDouble(findColumn(name),x);}

   public final void updateFloat(String name, float x)  throws SQLException
                                                                {updateFloat(findColumn(name),x);}

   public final void updateInt(String name, int x)  throws SQLException
                                                                {updateInt(findColumn(name),x);}

   public final void updateLong(String name, long x)  throws SQLException
                                                                {updateLong(findColumn(name),x);}

   /**
    * Stores a null through the index-based updateNull once the name is resolved.
    */
   public final void updateNull(String name)  throws SQLException
                                                                {updateNull(findColumn(name));}

   public final void updateObject(String name, Object x)  throws SQLException
                                                                {updateObject(findColumn(name),x);}

   /**
    * s is forwarded unchanged as the third argument of the index-based updateObject.
    */
   public final void updateObject(String name, Object x, int s)  throws SQLException
                                                                {updateObject(findColumn(name),x,s);}

   public final void updateShort(String name, short x) throws SQLException
                                                                {updateShort(findColumn(name),x);}

   public final void updateString(String name, String x) throws SQLException
                                                                {updateString(findColumn(name),x);}

   public final void updateTime(String name, java.sql.Time x) throws SQLException
                                                                {updateTime(findColumn(name),x);}

   public final void updateTimestamp(String name, java.sql.Timestamp x) throws SQLException
                                                                {updateTimestamp(findColumn(name),x);}

   public final void updateArray(String name, Array x)   throws SQLException
                                                                {updateArray(findColumn(name),x);}

   public final void updateBlob(String name, java.sql.Blob x)   throws SQLException
                                                                {updateBlob(findColumn(name),x);}

   public final void updateClob(String name, java.sql.Clob x)   throws SQLException
                                                                {updateClob(findColumn(name),x);}

   /**
    * As with every name variant, findColumn runs before the index overload is entered, so a
    * failing lookup throws before any lock is taken or any value is written.
    */
   public final void updateRef(String name, java.sql.Ref x)  throws SQLException
                                                                {updateRef(findColumn(name),x);}
}//class AbstractResultSetRW
