/*
 * Writes the attributes of a structured value in sequence for SQLOutput, for instance when an
 * SQLData object's writeSQL runs. Each write locks the shared ConversionContext and takes the type
 * for the current index from getType. That type stores the value into the buffer, and ctx.next
 * then moves on to the next attribute. Values must therefore be written in attribute order, each
 * once. A setter that throws does so before next, leaving the position on the failed attribute.
 */
package org.quadevex.jxdbcon;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/***
* org.quadevex.jxdbcon.AbstractSQLOutput<br>
* Veraligemeinerung von org.quadevex.jxdbcon.SQLOutput<br>
* implementiert {@link SQLOutput}, z.B. für UDT mit .writeObject<br>
* Implementierung verwendet allgemeine Datentypen.<br>
* <p>
* in den Konstruktoren übergebene Parameter werden nicht geprüft.
*/
public abstract class AbstractSQLOutput implements SQLOutput
{
   /**
    * Target buffer shared by all type setters; its layout is known only to the AbstractType
    * objects that write into it.
    */
   private final Object buf;
   /***
   * @see ConversionContext
   */
   private final ConversionContext ctx;

   /**
    * Supplies the type for the position that ctx.getIndex reports; subclasses define the mapping.
    */
   protected abstract AbstractType getType(final int i);

   /**
    * Neither argument is checked or copied; writing starts at whatever index the context holds.
    */
   protected AbstractSQLOutput(final Object b, final ConversionContext x)
   {buf=b; ctx=x;}

   //****************************************************************************
   //                                                              java.sql.SQLOutput
   public final void writeBoolean(boolean v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setBoolean(buf,v,ctx);ctx.next();}}

   /**
    * Setting the value before ctx.next makes the setter act on the current attribute; the lock
    * keeps the index, the write and the advance together.
    */
   public final void writeByte(byte v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setByte(buf,v,ctx);ctx.next();}}

   public final void writeBytes(byte v[]) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setBytes(buf,v,ctx);ctx.next();}}

   public final void writeShort(short v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setShort(buf,v,ctx);ctx.next();}}

   public final void writeInt(int v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setInt(buf,v,ctx);ctx.next();}}

   public final void writeLong(long v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setLong(buf,v,ctx);ctx.next();}}

   public final void writeFloat(float v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setFloat(buf,v,ctx);ctx.next();}}

   public final void writeDouble(double v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setDouble(buf,v,ctx);ctx.next();}}

   public final void writeBigDecimal(BigDecimal v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setBigDecimal(buf,v,ctx);ctx.next();}}

   public final void writeString(String v) throws SQLException
   {
      // The lock spans the index lookup, the setter and next, as in the single-line write methods.
      synchronized(ctx)
      {
      //in abgeleiteten Typen sinnvolle Konvertierung einbauen
         getType(ctx.getIndex()).setString(buf,v,ctx);
         ctx.next();
      }
   }

   public final void writeDate(Date v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setDate(buf,v,ctx);ctx.next();}}

   public final void writeTime(Time v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setTime(buf,v,ctx);ctx.next();}}

   public final void writeTimestamp(Timestamp v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setTimestamp(buf,v,ctx);ctx.next();}}

   /**
    * SQLOutput stream methods carry no length, so -1 goes in the length slot where the result set
    * updates pass the caller's length.
    */
   public final void writeCharacterStream(java.io.Reader r) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setCharacterStream(buf,r,-1,ctx);ctx.next();}}

   public final void writeAsciiStream(java.io.InputStream r) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setAsciiStream(buf,r,-1,ctx);ctx.next();}}

   public final void writeBinaryStream(java.io.InputStream r) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setBinaryStream(buf,r,-1,ctx);ctx.next();}}

   /**
    * An SQLData value is handed to the generic setObject; how it is stored is left to the
    * attribute's type.
    */
   public final void writeObject(SQLData v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setObject(buf,v,ctx);ctx.next();}}

   /**
    * Structs have their own setter on the type, unlike SQLData values, which use setObject.
    */
   public final void writeStruct(Struct v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setStruct(buf,v,ctx);ctx.next();}}

   public final void writeArray(Array v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setArray(buf,v,ctx);ctx.next();}}

   public final void writeBlob(Blob v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setBlob(buf,v,ctx);ctx.next();}}

   public final void writeClob(Clob v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setClob(buf,v,ctx);ctx.next();}}

   public final void writeRef(Ref v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setRef(buf,v,ctx);ctx.next();}}

   public final void writeURL(URL v) throws SQLException
	{synchronized(ctx){getType(ctx.getIndex()).setURL(buf,v,ctx);ctx.next();}}

   //---- JDBC 4 ------------------------------------------------------------

   public void writeNClob(NClob x) throws SQLException
   {
      // Throws before the context is touched, so the position stays on the same attribute.
      throw DefaultExceptions.notSupported();
   }

   public void writeNString(String x) throws SQLException
   {
      // National strings reuse writeString, so they pass through the same type setter and advance
      // the position once.
      writeString(x);
   }

   public void writeRowId(RowId x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public void writeSQLXML(SQLXML x) throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }
}//class AbstractSQLOutput
