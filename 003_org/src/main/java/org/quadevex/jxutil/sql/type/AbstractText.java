/*
 * Gives a text column the full set of JDBC accessors by routing everything through the subclass's
 * getString and setString. Reads parse the trimmed string into the requested type, turn a null
 * string into 0, false or null, and report unparsable text through the bad-data exception. Writes
 * render each value in its standard toString form, passing null for null objects, so the stored
 * text is what the matching reader parses back.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/** Superclass for text data.
  */
abstract class AbstractText
extends AbstractType
{
protected AbstractText(String name) { super(name); }

// Meta Data
public Class getJavaClass()
	{ return stringClass==null ? (stringClass=loadClass("java.lang.String")) : stringClass; }
/**
 * Both class getters share one lazily loaded, cached String class; both are non-final, as are the
 * date and time readers below.
 */
public Class getJavaType()
	{ return stringClass==null ? (stringClass=loadClass("java.lang.String")) : stringClass; }
public String getLiteralPrefix() { return "'"; }
public String getLiteralSuffix() { return "'"; }

// Get Item
public final byte getByte(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	// A null string stands for SQL NULL, so this and every other numeric getter returns zero
	// rather than throwing.
	if(null==result) return 0;
	try { return Byte.parseByte(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("byte", result, e); }
	}
public final short getShort(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return 0;
	try { return Short.parseShort(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("short", result, e); }
	}
public final int getInt(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return 0;
	// Integer.parseInt accepts no decimal point, so text written by setDouble, such as 5.0, fails
	// here even though the number is whole.
	try { return Integer.parseInt(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("int", result, e); }
	}
public final long getLong(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return 0;
	try { return Long.parseLong(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("long", result, e); }
	}
public final float getFloat(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return 0.0f;
	try { return Float.parseFloat(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("float", result, e); }
	}
public final double getDouble(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return 0.0;
	try { return Double.parseDouble(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("double", result, e); }
	}
public final BigDecimal getBigDecimal(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return null;
	try { return new BigDecimal(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("bigdecimal", result, e); }
	}
public final boolean getBoolean(Object table, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return false;
	// Boolean's string constructor gives true only for true in any letter case; yes, 1 or any
	// other text reads as false.
	try { return new Boolean(result.trim()); }
	catch(NumberFormatException e) { throw AbstractExceptions.badData("boolean", result, e); }
	}
abstract public String getString(Object table, ConversionContext context);
public Date getDate(Object table, Calendar cal, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return null;
	try {
		result=result.trim();
		// Text longer than yyyy-mm-dd is taken as a full timestamp and its first 10 characters
		// kept; the calendar is not used.
		if(result.length()>10)
			return Date.valueOf(Timestamp.valueOf(result).toString().substring(0,10));
		else return Date.valueOf(result);
		}
	catch(IllegalArgumentException e) { throw AbstractExceptions.badData("date", "22007", result, e); }
	}
public Time getTime(Object table, Calendar cal, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return null;
	try {
		result=result.trim();
		// More than 10 characters means a full timestamp whose hh:mm:ss slice is kept; shorter
		// text must be a plain time.
		if(result.length()>10)
			return Time.valueOf(Timestamp.valueOf(result).toString().substring(11,19));
		else return Time.valueOf(result);
		}
	catch(IllegalArgumentException e) { throw AbstractExceptions.badData("time", "22007", result, e); }
	}
public Timestamp getTimestamp(Object table, Calendar cal, ConversionContext context) throws SQLException {
	String result=getString(table, context);
	if(null==result) return null;
	try {
		result=result.trim();
		final int len=result.length();
		// Length picks the form: over 10 is a full timestamp, 9 or 10 a date at midnight, and 8 or
		// less a time on 1970-01-01, so 12:34:56 becomes 1970-01-01 12:34:56.0.
		if(len>10) return Timestamp.valueOf(result);
		else if(len>8)
			return Timestamp.valueOf(Date.valueOf(result).toString()+" 00:00:00.0");
		else return Timestamp.valueOf("1970-01-01 "+Time.valueOf(result)+".0");
		}
	catch(IllegalArgumentException e) { throw AbstractExceptions.badData("timestamp", "22007", result, e); }
	}
/**
 * Returns the raw, untrimmed string.
 */
public final Object getObject(Object table, Map map, ConversionContext context)
	{ return getString(table, context); }

// Set Item
abstract public void setString(Object table, String x, ConversionContext context);
/**
 * Numeric setters store Java's decimal text; Float and Double always add a fraction, so a whole
 * double 5 is stored as 5.0.
 */
public final void setByte(Object table, byte x, ConversionContext context)
	{ setString(table, Byte.toString(x), context); }
public final void setShort(Object table, short x, ConversionContext context)
	{ setString(table, Short.toString(x), context); }
public final void setInt(Object table, int x, ConversionContext context)
	{ setString(table, Integer.toString(x), context); }
public final void setLong(Object table, long x, ConversionContext context)
	{ setString(table, Long.toString(x), context); }
public final void setFloat(Object table, float x, ConversionContext context)
	{ setString(table, Float.toString(x), context); }
public final void setDouble(Object table, double x, ConversionContext context)
	{ setString(table, Double.toString(x), context); }
/**
 * Null objects are forwarded as a null string; the date and time setters below do the same.
 */
public final void setBigDecimal(Object table, BigDecimal x, ConversionContext context)
	{ setString(table, null==x ? null : x.toString(), context); }
/**
 * Written as lowercase true or false, which getBoolean reads back.
 */
public final void setBoolean(Object table, boolean x, ConversionContext context)
	{ setString(table, x?"true":"false", context); }
public final void setDate(Object table, Date x, Calendar cal, ConversionContext context)
	{ setString(table, null==x ? null : x.toString(), context); }
public final void setTime(Object table, Time x, Calendar cal, ConversionContext context)
	{ setString(table, null==x ? null : x.toString(), context); }
public final void setTimestamp(Object table, Timestamp x, Calendar cal, ConversionContext context)
	{ setString(table, null==x ? null : x.toString(), context); }

// Internal Implementation
private static Class stringClass=null;
/**
 * A missing core class surfaces as an Error rather than a checked exception.
 */
static Class loadClass(String name) { try { return Class.forName(name); }
	catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
