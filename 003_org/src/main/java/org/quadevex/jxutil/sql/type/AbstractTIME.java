/*
 * Adapts an SQL TIME column to JDBC: subclasses supply only getTime and setTime, and string and
 * timestamp access is derived from them through the hh:mm:ss text form. The time of day is kept,
 * any date part is dropped, and a timestamp read puts the time on 1970-01-01.
 */
package org.quadevex.jxutil.sql.type;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/** Superclass for SQL Time.
  */
public abstract class AbstractTIME
extends AbstractType
{
protected AbstractTIME(String UNIQUE_NAME)
	{ super(UNIQUE_NAME); }

// Meta Data
public final int getJDBCType()
	{ return java.sql.Types.TIME; }
public final Class getJavaClass()
	{ return timeClass==null ? (timeClass=loadClass("java.sql.Time")) : timeClass; }
public final Class getJavaType()
	{ return timeClass==null ? (timeClass=loadClass("java.sql.Time")) : timeClass; }
public String getLiteralPrefix() { return "'"; }
public String getLiteralSuffix() { return "'"; }

// Get Item
abstract public Time getTime(Object table, Calendar cal, ConversionContext context) throws SQLException;
public final String getString(Object table, ConversionContext context) throws SQLException {
	Time result=getTime(table, context);
	return null==result ? null : result.toString(); }
public final Timestamp getTimestamp(Object table, Calendar cal, ConversionContext context) throws SQLException {
	Time result=getTime(table, cal, context);
	// The time's text, such as 12:34:56, is placed on 1970-01-01 with a zero fraction to build the
	// timestamp; cal goes only to getTime.
	return null==result ? null : Timestamp.valueOf("1970-01-01 "+result+".0"); }
public final Object getObject(Object table, Map map, ConversionContext context) throws SQLException
	{ return getTime(table, context); }

// Set Item
abstract public void setTime(Object table, Time value, Calendar cal, ConversionContext context) throws SQLException;
public final void setString(Object table, String value, ConversionContext context) throws SQLException {
	if(null==value) {
		setNull(table, context);
		return;
		}
	try {
		value=value.trim();
		// Text longer than hh:mm:ss is parsed as a full timestamp and characters 11 to 19 kept, so
		// 1970-01-01 12:34:56.5 stores 12:34:56 and loses the fraction.
		if(value.length()>8)
			setTime(table, Time.valueOf(Timestamp.valueOf(value).toString().substring(11, 19)), context);
		else setTime(table, Time.valueOf(value), context);
		}
	catch(IllegalArgumentException e) { throw AbstractExceptions.badData("TIME", value, e); }
	}
public final void setTimestamp(Object table, Timestamp value, Calendar cal, ConversionContext context) throws SQLException {
	if(null==value) {
		setNull(table, context);
		return;
		}
	// The date and fractional seconds are discarded by cutting hh:mm:ss out of the timestamp text;
	// the calendar is passed on unchanged.
	setTime(table, Time.valueOf(value.toString().substring(11, 19)), cal, context); }

//--- Internal Implementation ---
private static Class timeClass=null;
static Class loadClass(String name) { try { return Class.forName(name); }
	catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
