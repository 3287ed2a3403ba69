/*
 * Maps the DATE SQL type to java.sql.Date, building string and timestamp conversions around two
 * abstract methods, getDate and setDate, which subclasses bind to their storage. Reads convert the
 * date a subclass returns. Writes turn strings and timestamps into a java.sql.Date before handing
 * it to setDate, and a null argument is routed to setNull.
 */
package org.quadevex.jxutil.sql.type;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/**
 * An internal, abstract base class that implements the
 * DATE SQL data type.
 */
public abstract class AbstractDATE extends AbstractType {
    /**
     * Cached java.sql.Date class, loaded on the first call to getJavaClass or getJavaType.
     */
    static Class dateClass;
    /**
     * Create an instance of this SQL data type.
     */
    protected AbstractDATE(String cls) { super(cls); }

    public final int getJDBCType() { return Types.DATE; }
    public final Class getJavaClass() { return dateClass == null ? dateClass=loadClass("java.sql.Date") : dateClass; }
    public final Class getJavaType() { return dateClass == null ? dateClass=loadClass("java.sql.Date") : dateClass; }
    public String getLiteralPrefix() { return "'"; }
    public String getLiteralSuffix() { return "'"; }
    public abstract java.sql.Date getDate(Object target, java.util.Calendar cal, ConversionContext ctx) throws SQLException;
    public final String getString(Object target, ConversionContext ctx) throws SQLException {
        Date x = getDate(target, ctx);
        return (null == x ? null : x.toString());
    }
    public final java.sql.Timestamp getTimestamp(Object target, Calendar cal, ConversionContext ctx) throws SQLException {
        Date d = getDate(target, cal, ctx);
        // Appends " 00:00:00.0" to the yyyy-mm-dd form, so the result is always midnight of that
        // date; a null date gives null.
        return (null == d ? null : java.sql.Timestamp.valueOf(d + " 00:00:00.0"));
    }
    public final Object getObject(Object target, Map m, ConversionContext ctx) throws SQLException { return getDate(target, ctx); }

    public abstract void setDate(Object target, java.sql.Date x, Calendar cal, ConversionContext ctx) throws SQLException;
    public final void setString(Object target, String x, ConversionContext ctx) throws SQLException {
        if ( null == x ) { setNull(target, ctx); return; }
        try {
            // Trimming first keeps a padded short date out of the timestamp branch, because the
            // 10-character test below counts spaces.
            x = x.trim();
            // A yyyy-mm-dd date is exactly 10 characters, so a longer string such as "yyyy-mm-dd
            // hh:mm:ss" is parsed as a timestamp and cut back to its first 10 characters.
            if ( x.length() > 10 ) {
                // parse as a timestamp and keep only the date part
                x = java.sql.Timestamp.valueOf(x).toString();
                setDate(target, java.sql.Date.valueOf(x.substring(0, 10)), ctx);
            } else {
                setDate(target, java.sql.Date.valueOf(x), ctx);
            }
        } catch ( IllegalArgumentException e ) {
            // Either valueOf call throws IllegalArgumentException on a bad format, which is
            // reported as bad DATE data along with the string being parsed.
            throw AbstractExceptions.badData("DATE", x, e);
        }
    }
    public final void setTimestamp(Object target, java.sql.Timestamp x, Calendar cal, ConversionContext ctx) throws SQLException {
        if ( null == x ) { setNull(target, ctx); return; }
        // Only the date part of the timestamp's string form is kept, and the Calendar is passed on
        // to setDate.
        setDate(target, java.sql.Date.valueOf(x.toString().substring(0, 10)), cal, ctx);
    }

    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch ( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
