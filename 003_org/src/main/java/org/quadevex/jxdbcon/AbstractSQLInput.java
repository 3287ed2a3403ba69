/*
 * Reads the attributes of a structured value in sequence for SQLInput, for instance when an
 * SQLData object's readSQL runs. Each read method locks the shared ConversionContext and asks
 * getType for the type at the context's current index. That type converts the value out of the
 * buffer, and ctx.next then advances the position for the following read. Callers must read
 * attributes in their stored order, each once, because the position lives only in the context. The
 * null flag of the last read is also held in the context and exposed by wasNull.
 */
package org.quadevex.jxdbcon;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.Timestamp;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/***
* org.quadevex.jxdbcon.AbstractSQLInput<br>
* Veraligemeinerung von org.quadevex.jxdbcon.SQLInput<br>
* implementiert {@link SQLInput}, z.B. für UDT mit .readObject<br>
* Implementierung verwendet allgemeine Datentypen.<br>
* <p>
* in den Konstruktoren übergebene Parameter werden nicht geprüft.
*/
public abstract class AbstractSQLInput implements SQLInput
{
   /**
    * Buffer handed to every type getter; its layout is known only to the AbstractType objects that
    * read it.
    */
   private final Object buf;
   /***
   * @see ConversionContext
   */
   private final ConversionContext ctx;

   /**
    * Supplies the type for the position that ctx.getIndex reports; subclasses define how positions
    * map to types.
    */
   protected abstract AbstractType getType(final int i);

   /**
    * Neither argument is checked or copied; the context's current index decides which attribute
    * the first read returns.
    */
   protected AbstractSQLInput(final Object b, final ConversionContext x)
   {buf=b; ctx=x;}

   //****************************************************************************
   //                                                               java.sql.SQLInput

   /***
   * liefert, ob der zuletzt gelesene Wert NULL war
   * @see #ctx
   */
   public final boolean wasNull(){return ctx.wasNull();}

   /**
    * The value is fetched before ctx.next so the getter sees the current index. The lock keeps
    * getIndex, the read and next together if the context is shared. A getter that throws does so
    * before next, so the position is not advanced.
    */
   public final boolean   readBoolean() throws SQLException
	{synchronized(ctx){boolean    v=getType(ctx.getIndex()).getBoolean(buf,ctx);ctx.next(); return v;}}

   public final byte      readByte() throws SQLException
	{synchronized(ctx){byte    v=getType(ctx.getIndex()).getByte(buf,ctx);ctx.next(); return v;}}

   public final byte[]    readBytes() throws SQLException
	{synchronized(ctx){byte[] v=getType(ctx.getIndex()).getBytes(buf,ctx);ctx.next(); return v;}}

   public final short     readShort() throws SQLException
	{synchronized(ctx){short   v=getType(ctx.getIndex()).getShort(buf,ctx);ctx.next(); return v;}}

   public final int       readInt() throws SQLException
	{synchronized(ctx){int     v=getType(ctx.getIndex()).getInt(buf,ctx);ctx.next(); return v;}}

   public final long      readLong() throws SQLException
	{synchronized(ctx){long    v=getType(ctx.getIndex()).getLong(buf,ctx);ctx.next(); return v;}}

   public final float     readFloat() throws SQLException
	{synchronized(ctx){float   v=getType(ctx.getIndex()).getFloat(buf,ctx);ctx.next(); return v;}}

   public final double    readDouble() throws SQLException
	{synchronized(ctx){double  v=getType(ctx.getIndex()).getDouble(buf,ctx);ctx.next(); return v;}}

   public final BigDecimal readBigDecimal() throws SQLException
	{synchronized(ctx){BigDecimal  v=getType(ctx.getIndex()).getBigDecimal(buf,ctx);ctx.next(); return v;}}

   public final String readString() throws SQLException
	{synchronized(ctx){String    v=getType(ctx.getIndex()).getString(buf,ctx);ctx.next(); return v;}}

   public final java.sql.Date readDate() throws SQLException
	{synchronized(ctx){java.sql.Date    v=getType(ctx.getIndex()).getDate(buf,ctx);ctx.next(); return v;}}

   public final java.sql.Time readTime() throws SQLException
	{synchronized(ctx){java.sql.Time    v=getType(ctx.getIndex()).getTime(buf,ctx);ctx.next(); return v;}}

   public final Timestamp readTimestamp() throws SQLException
	{synchronized(ctx){Timestamp v=getType(ctx.getIndex()).getTimestamp(buf,ctx);ctx.next(); return v;}}

   public final java.io.Reader readCharacterStream() throws SQLException
	{synchronized(ctx){java.io.Reader v=getType(ctx.getIndex()).getCharacterStream(buf,ctx);ctx.next(); return v;}}

   public final java.io.InputStream readAsciiStream() throws SQLException
	{synchronized(ctx){java.io.InputStream v=getType(ctx.getIndex()).getAsciiStream(buf,ctx);ctx.next(); return v;}}

   public final java.io.InputStream readBinaryStream() throws SQLException
	{synchronized(ctx){java.io.InputStream v=getType(ctx.getIndex()).getBinaryStream(buf,ctx);ctx.next(); return v;}}

   /**
    * Returns whatever Java object the attribute's type produces; no type map is consulted here.
    */
   public final Object  readObject() throws SQLException
	{synchronized(ctx){Object  v=getType(ctx.getIndex()).getObject(buf,ctx);ctx.next(); return v;}}

   public final Ref     readRef() throws SQLException
						{synchronized(ctx){Ref v=getType(ctx.getIndex()).getRef(buf,ctx);ctx.next(); return v;}}

   public final Blob    readBlob() throws SQLException
						{synchronized(ctx){Blob v=getType(ctx.getIndex()).getBlob(buf,ctx);ctx.next(); return v;}}

   public final Clob    readClob() throws SQLException
						{synchronized(ctx){Clob v=getType(ctx.getIndex()).getClob(buf,ctx);ctx.next(); return v;}}

   public final Array   readArray() throws SQLException
						{synchronized(ctx){Array v=getType(ctx.getIndex()).getArray(buf,ctx);ctx.next(); return v;}}

   public final URL     readURL() throws SQLException
						{synchronized(ctx){URL v=getType(ctx.getIndex()).getURL(buf,ctx);ctx.next(); return v;}}

   //---- JDBC 4 ------------------------------------------------------------

   public String readNString() throws SQLException
   {
      // National strings go through the same type getter as readString and advance the position
      // the same way.
      return readString();
   }

   public NClob readNClob() throws SQLException
   {
      // Throws before the context is touched, so the position stays on the same attribute.
      throw DefaultExceptions.notSupported();
   }

   public RowId readRowId() throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }

   public SQLXML readSQLXML() throws SQLException
   {
      throw DefaultExceptions.notSupported();
   }
}//class AbstractSQLInput
