/*
 * Maps a 16-bit SQL SMALLINT onto every JDBC getter and setter by routing each one through the
 * abstract getShort and setShort, which subclasses implement against the table object. Reads widen
 * the short, and the one narrowing read, to byte, records a truncation warning on the context but
 * still returns the cut value. Writes narrow the incoming value to a short and throw a truncation
 * exception whenever that changes it. Null-aware getters rely on getShort having set
 * context.wasNull.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/** Superclass for SQL SMALLINT (16-bit signed integer).
  */
public abstract class AbstractSMALLINT
extends AbstractType
{
protected AbstractSMALLINT(String UNIQUE_NAME)
	{ super(UNIQUE_NAME); }

// Meta Data
public final int getJDBCType()
	{ return java.sql.Types.SMALLINT; }
/**
 * Reports Integer as the object class, matching getObject, while getJavaType gives the primitive
 * short; the Class is loaded on first call and cached in the static field.
 */
public final Class getJavaClass()
	{ return integerClass==null ? (integerClass=loadClass("java.lang.Integer")) : integerClass; }
public final Class getJavaType() { return short.class; }

// Get Item
public final byte getByte(Object table, ConversionContext context) throws SQLException {
	// Narrowing read: a stored 300 casts to byte 44, which differs from 300, so a warning goes
	// onto the context and 44 is returned rather than an exception thrown.
	short result=getShort(table, context);
	byte result2=(byte)result;
	if(result!=(short)result2) context.addWarning(dataTruncationRead(context, new Byte(result2), new Short(result)));
	return result2;
	}
abstract public short getShort(Object table, ConversionContext context) throws SQLException;
/**
 * The widening getters return whatever getShort yields for a NULL column without looking at
 * context.wasNull; only the BigDecimal, String and Object getters check it.
 */
public final int getInt(Object table, ConversionContext context) throws SQLException
	{ return getShort(table, context); }
public final long getLong(Object table, ConversionContext context) throws SQLException
	{ return getShort(table, context); }
public final float getFloat(Object table, ConversionContext context) throws SQLException
	{ return getShort(table, context); }
public final double getDouble(Object table, ConversionContext context) throws SQLException
	{ return getShort(table, context); }
public final BigDecimal getBigDecimal(Object table, ConversionContext context) throws SQLException {
	short result=getShort(table, context);
	return context.wasNull ? null : new BigDecimal((double)result);
	}
public final boolean getBoolean(Object table, ConversionContext context) throws SQLException
	{ return 0 != getShort(table, context); }
public final String getString(Object table, ConversionContext context) throws SQLException {
	short result=getShort(table, context);
	return context.wasNull ? null : Short.toString(result);
	}
public final Object getObject(Object table, Map map, ConversionContext context) throws SQLException {
	short result=getShort(table, context);
	return context.wasNull ? null : new Integer(result);
	}

// Set Item
public final void setByte(Object table, byte x, ConversionContext context) throws SQLException
	{ setShort(table, (short)x, context); }
abstract public void setShort(Object table, short x, ConversionContext context) throws SQLException;
/**
 * Casting then comparing detects loss: 40000 casts to -25536, which differs, so the write throws
 * instead of storing the wrapped value.
 */
public final void setInt(Object table, int x, ConversionContext context) throws SQLException
	{ short y=(short)x; if(x!=y) throw dataTruncationWrite(context, new Short(y), new Integer(x));
	setShort(table, y, context); }
public final void setLong(Object table, long x, ConversionContext context) throws SQLException
	{ short y=(short)(int)x; if(x!=y) throw dataTruncationWrite(context, new Short(y), new Long(x));
	setShort(table, y, context); }
public final void setFloat(Object table, float x, ConversionContext context) throws SQLException
	{ short y=(short)(int)x; if(x!=y) throw dataTruncationWrite(context, new Short(y), new Float(x));
	setShort(table, y, context); }
public final void setDouble(Object table, double x, ConversionContext context) throws SQLException
	{ short y=(short)(int)x; if(x!=y) throw dataTruncationWrite(context, new Short(y), new Double(x));
	setShort(table, y, context); }
public final void setBigDecimal(Object table, BigDecimal x, ConversionContext context) throws SQLException {
	if(null==x) {
		setNull(table, context);
		return;
		}
	// shortValue drops the fraction and keeps the low 16 bits; compareTo ignores scale, so 5.00 is
	// accepted as 5 while 5.5 or 70000 throws.
	short y=x.shortValue();
	if(0!=x.compareTo(new BigDecimal((double)y))) throw dataTruncationWrite(context, new Short(y), x);
	setShort(table, y, context);
	}
public final void setBoolean(Object table, boolean x, ConversionContext context) throws SQLException
	{ setShort(table, (short)(x?1:0), context); }
public final void setString(Object table, String x, ConversionContext context) throws SQLException {
	if(null==x) {
		setNull(table, context);
		return;
		}
	// The text is parsed without trimming, so surrounding spaces or an out-of-range number like
	// 40000 end in the bad-data exception.
	try { setShort(table, Short.parseShort(x), context); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("SMALLINT", x, e); }
	}

//--- Internal Implementation ---
private static Class integerClass=null;
static Class loadClass(String name) { try { return Class.forName(name); }
	catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
