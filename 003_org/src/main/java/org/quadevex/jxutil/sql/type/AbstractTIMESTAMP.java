/*
 * Adapts an SQL TIMESTAMP column to JDBC by deriving date, time, string and object access from the
 * subclass's getTimestamp and setTimestamp. Conversions go through the yyyy-mm-dd hh:mm:ss.f text
 * form, slicing it for reads and padding date-only input to midnight for writes; null input
 * becomes setNull.
 */
package org.quadevex.jxutil.sql.type;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/** Superclass for SQL Timestamp.
  */
public abstract class AbstractTIMESTAMP
extends AbstractType
{
protected AbstractTIMESTAMP(String UNIQUE_NAME)
	{ super(UNIQUE_NAME); }

// Meta Data
public final int getJDBCType()
	{ return java.sql.Types.TIMESTAMP; }
public final Class getJavaClass()
	{ return timestampClass==null ? (timestampClass=loadClass("java.sql.Timestamp")) : timestampClass; }
public final Class getJavaType()
	{ return timestampClass==null ? (timestampClass=loadClass("java.sql.Timestamp")) : timestampClass; }
public String getLiteralPrefix() { return "'"; }
public String getLiteralSuffix() { return "'"; }

// Get Item
abstract public Timestamp getTimestamp(Object table, Calendar cal, ConversionContext context) throws SQLException;
public final String getString(Object table, ConversionContext context) throws SQLException {
	Timestamp result=getTimestamp(table, context);
	return null==result ? null : result.toString(); }
public final Date getDate(Object table, Calendar cal, ConversionContext context) throws SQLException {
	Timestamp result=getTimestamp(table, cal, context);
	// Characters 0 to 10 of the timestamp text are the yyyy-mm-dd part, so the time of day is
	// dropped.
	return null==result ? null : Date.valueOf(result.toString().substring(0,10)); }
public final Time getTime(Object table, Calendar cal, ConversionContext context) throws SQLException {
	Timestamp result=getTimestamp(table, cal, context);
	// Characters 11 to 19 are hh:mm:ss, so fractional seconds are lost.
	return null==result ? null : Time.valueOf(result.toString().substring(11,19)); }
public final Object getObject(Object table, Map map, ConversionContext context) throws SQLException
	{ return getTimestamp(table, context); }

// Set Item
abstract public void setTimestamp(Object table, Timestamp value, Calendar cal, ConversionContext context) throws SQLException;
public final void setDate(Object table, Date value, Calendar cal, ConversionContext context) throws SQLException {
	if(null==value) {
		setNull(table, context);
		return;
		}
	// A date becomes midnight of that day; cal is not forwarded to the three-argument
	// setTimestamp.
	setTimestamp(table, Timestamp.valueOf(value+" 00:00:00.0"), context); }
/**
 * Not final, so a subclass may accept other text forms.
 */
public void setString(Object table, String value, ConversionContext context) throws SQLException {
	if(null==value) {
		setNull(table, context);
		return;
		}
	try {
		value=value.trim();
		// More than 10 characters is read as a full timestamp; 10 or fewer must be a date alone,
		// stored as midnight, so 1970-01-01 becomes 1970-01-01 00:00:00.0. Any parse failure is
		// reported with the trimmed text.
		if(value.length()>10)
			setTimestamp(table, Timestamp.valueOf(value), context);
		else setTimestamp(table, Timestamp.valueOf(Date.valueOf(value)+" 00:00:00.0"), context);
		}
	catch(IllegalArgumentException e) { throw AbstractExceptions.badData("TIMESTAMP", value, e); }
	}

//--- Internal Implementation ---
private static Class timestampClass=null;
static Class loadClass(String name) { try { return Class.forName(name); }
	catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
