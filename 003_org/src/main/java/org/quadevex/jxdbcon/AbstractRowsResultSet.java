/*
 * Provides read-only navigation over rows delivered by the ListIterator from makeIterator. Three
 * fields encode the position: iter is null before the first row, resData holds the current row,
 * and after the last row resData is null while last keeps the final row. After each successful
 * move the iterator cursor sits just after the current row, so nextIndex doubles as the 1-based
 * row number. No lock is held anywhere, so the set must be used by one thread.
 */
package org.quadevex.jxdbcon;

import java.sql.SQLException;
import java.util.ListIterator;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/***
* Verallgemeinerung von org.quadevex.jxdbcon.RowsResultSet<br>
* Basisklasse fuer Klassen, mit deren Datengrundlage se eigener
* ResultSetIterator verwendet werden kann
* <p>
* Schreibzugriff nicht vorgesehen<br>
* Scrollfaehigkeit, also Navigation im ResultSet ([before|after]First/Last, Next und Previous) ist
*    eingeschraenkt.
* <p>
* SingleThread! !!!
* public abstract class AbstractRowsResultSet
*/
public abstract class AbstractRowsResultSet extends AbstractResultSetRO
{
   /***
   * Iterator ueber die Zeilen; null, solange vor der ersten Zeile navigiert wird.
   * <p>{@link #next} nach {@link #afterLast} liefert false.
   */
   protected ListIterator iter;
   /**
    * The row that was current when next ran past the end. It is non-null only while positioned
    * after the last row, and previous, last, beforeFirst and close clear it.
    */
   private   Object last;

   /***
   * liefert einen neuen Iterator ueber die Zeilen, dann {@link #iter} belegen
   */
   protected abstract ListIterator makeIterator();

   /***
   * Einzigster Konstruktor
   * @param x Konvertierungskontext
   * @param t Datentypen der Spalten
   */
   public AbstractRowsResultSet(final ConversionContext x, final AbstractType t[])
   {
      super(1002, 1004,
            x, t);
      iter=this.iter; isClosed=false;
   }

   public void close
   ()
   {
      super.close();
      // Only the fields declared here are reset; the superclass close handles the rest.
      iter=null; last=null;
   }

   //****************************************************************************
   //                                                                    java.sql.*

   public boolean isBeforeFirst() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      return null==iter;
   }

   public boolean isAfterLast() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      return null != iter && null==resData;
   }

   public boolean isFirst() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      if(null!=iter){System.out.println("pI"+iter.previousIndex());}
      return null != iter && null!=resData && iter.nextIndex()==1;
   }

   public boolean isLast() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      return null!=resData && null != iter && !iter.hasNext();
   }

   public int getRow() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      // Example: after two calls of next the cursor is 2, so row 2 is reported; before the first
      // or after the last row resData is null and 0 results.
      return null==resData ? 0 : iter.nextIndex();
   }

   public boolean next() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      if(null == iter) iter=makeIterator();
      if(null != last) return false;//bereits hinter der letzten Zeile
      // Running past the end moves the current row into last, so previous can return to it without
      // rewinding the iterator.
      if(!iter.hasNext()){last=resData; resData=null; return false;}

      resData = iter.next();
      return true;
   }

   public boolean previous() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      if(null==iter) return false;
      if(null != last)
        {
          resData = last;
          last = null;
          return true;
        }

      // Stepping back twice and forward once leaves the cursor just after the new current row.
      // Example with rows A, B, C while on B (cursor 2): previous gives B (cursor 1), previous
      // gives A (cursor 0), next returns A (cursor 1). On the first row the second step is
      // impossible, so the set falls back to before first.
      if(iter.hasPrevious()){iter.previous(); if(iter.hasPrevious()){iter.previous(); resData=iter.next(); return true;}}
      iter = null;
      resData = null;
      return false;
   }

   public void beforeFirst() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      iter = null;
      resData = null;
      last = null;
   }

   public void afterLast() throws SQLException
   {
      if (isClosed) throw DefaultExceptions.setClosed();
      if(null == iter) iter=makeIterator();
      while(iter.hasNext())resData=iter.next();
      last=resData;
      resData = null;
   }

     public boolean first() throws SQLException
     {
        if (isClosed) throw DefaultExceptions.setClosed();
        beforeFirst(); return next();
     }

     public boolean last() throws SQLException
     {
        if (isClosed) throw DefaultExceptions.setClosed();
        // Coming from after the last row, the stored final row is restored directly instead of
        // iterating again.
        if(last != null) {resData = last; last = null; return true;}
        if(iter == null) iter=makeIterator();
        while(iter.hasNext()){ resData = iter.next();}
        return null!=resData;
     }

     public boolean absolute(int row) throws SQLException
     {
        if (isClosed) throw DefaultExceptions.setClosed();
        beforeFirst();
        // row counts down with each successful next. A zero or negative row leaves the set before
        // the first row and returns false. Example: absolute(3) on two rows fails on the third
        // next, leaving resData null.
        while(row>0 && next())
               row--;
        return resData != null;
     }

     public boolean relative(int rows) throws SQLException
     {
        if (isClosed) throw DefaultExceptions.setClosed();
        // Moves one row at a time until rows reaches zero or a step fails; the result only tells
        // whether a row is current, not whether every step was taken.
        if(rows<0)while(rows!=0&&previous()){rows++;}
        else if(rows>0)while(rows!=0&&next()){rows--;}
        return resData != null;
     }
}//class AbstractRowsResultSet
