/*
 * Maps an 8-bit SQL TINYINT onto every JDBC getter and setter through the abstract getByte and
 * setByte. Reads widen the byte and cannot lose data, so they declare no SQLException; writes
 * narrow to a byte and throw a truncation exception when the cast changes the value. Null-aware
 * getters rely on getByte setting context.wasNull.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/** Superclass for SQL TINYINT (8-bit signed integer).
  */
public abstract class AbstractTINYINT
extends AbstractType
{
protected AbstractTINYINT(String UNIQUE_NAME)
	{ super(UNIQUE_NAME); }

// Meta Data
public final int getJDBCType()
	{ return java.sql.Types.TINYINT; }
/**
 * Objects are reported as Integer, matching getObject, while getJavaType is the primitive byte;
 * the Class is cached after the first load.
 */
public final Class getJavaClass()
	{ return integerClass==null ? (integerClass=loadClass("java.lang.Integer")) : integerClass; }
public final Class getJavaType() { return byte.class; }

// Get Item
abstract public byte getByte(Object table, ConversionContext context);
/**
 * These widening reads pass through whatever getByte returns for NULL without checking
 * context.wasNull.
 */
public final short getShort(Object table, ConversionContext context)
	{ return (short)getByte(table, context); }
public final int getInt(Object table, ConversionContext context)
	{ return getByte(table, context); }
public final long getLong(Object table, ConversionContext context)
	{ return getByte(table, context); }
public final float getFloat(Object table, ConversionContext context)
	{ return getByte(table, context); }
public final double getDouble(Object table, ConversionContext context)
	{ return getByte(table, context); }
public final BigDecimal getBigDecimal(Object table, ConversionContext context) {
	byte result=getByte(table, context);
	return context.wasNull ? null : new BigDecimal((double)result);
	}
public final boolean getBoolean(Object table, ConversionContext context)
	{ return 0 != getByte(table, context); }
public final String getString(Object table, ConversionContext context) {
	byte result=getByte(table, context);
	return context.wasNull ? null : Byte.toString(result);
	}
public final Object getObject(Object table, Map map, ConversionContext context) {
	byte result=getByte(table, context);
	return context.wasNull ? null : new Integer(result);
	}

// Set Item
abstract public void setByte(Object table, byte x, ConversionContext context);
/**
 * Casting then comparing detects overflow: 200 casts to -56, which differs, so the write throws
 * instead of storing -56.
 */
public final void setShort(Object table, short x, ConversionContext context) throws SQLException
	{ byte y=(byte)x; if(x!=y) throw dataTruncationWrite(context, new Byte(y), new Short(x));
	setByte(table, y, context); }
public final void setInt(Object table, int x, ConversionContext context)throws SQLException
	{ byte y=(byte)x; if(x!=y) throw dataTruncationWrite(context, new Byte(y), new Integer(x));
	setByte(table, y, context); }
/**
 * Cut to int first, then to byte; 256 becomes 0 and fails the comparison, and the same check in
 * the float and double setters rejects 1.5, which casts to 1.
 */
public final void setLong(Object table, long x, ConversionContext context) throws SQLException
	{ byte y=(byte)(int)x; if(x!=y) throw dataTruncationWrite(context, new Byte(y), new Long(x));
	setByte(table, y, context); }
public final void setFloat(Object table, float x, ConversionContext context) throws SQLException
	{ byte y=(byte)(int)x; if(x!=y) throw dataTruncationWrite(context, new Byte(y), new Float(x));
	setByte(table, y, context); }
public final void setDouble(Object table, double x, ConversionContext context) throws SQLException
	{ byte y=(byte)(int)x; if(x!=y) throw dataTruncationWrite(context, new Byte(y), new Double(x));
	setByte(table, y, context); }
public final void setBigDecimal(Object table, BigDecimal x, ConversionContext context) throws SQLException {
	if(null==x) {
		setNull(table, context);
		return;
		}
	byte y=x.byteValue();
	// byteValue drops any fraction and keeps the low 8 bits; compareTo ignores scale, so 7.0
	// passes while 7.5 or 300 throws.
	if(0!=x.compareTo(new BigDecimal((double)y))) throw dataTruncationWrite(context, new Byte(y), x);
	setByte(table, y, context);
	}
public final void setBoolean(Object table, boolean x, ConversionContext context) throws SQLException
	{ setByte(table, (byte)(x?1:0), context); }
public final void setString(Object table, String x, ConversionContext context) throws SQLException {
	if(null==x) {
		setNull(table, context);
		return;
		}
	// No trimming is done; text outside -128 to 127, such as 128, fails parsing and becomes the
	// bad-data exception.
	try { setByte(table, Byte.parseByte(x), context); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("TINYINT", x, e); }
	}

//--- Internal Implementation ---
private static Class integerClass=null;
static Class loadClass(String name) { try { return Class.forName(name); }
	catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
