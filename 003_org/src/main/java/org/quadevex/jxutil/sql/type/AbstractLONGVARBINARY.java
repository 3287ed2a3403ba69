/*
 * Implements LONGVARBINARY around abstract getBytes and setBytes. String access converts through
 * the platform default charset, and getObject returns the byte array as read.
 */
package org.quadevex.jxutil.sql.type;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * An internal, abstract base class that implements the
 * LONGVARBINARY SQL data type.
 */
public abstract class AbstractLONGVARBINARY extends AbstractType {
    /**
     * Cached byte-array class, where "[B" is the JVM name for byte[].
     */
    static Class byteArrayClass;

    /**
     * Create an instance of this SQL data type.
     */
    protected AbstractLONGVARBINARY(String cls) { super(cls); }

    public final int getJDBCType() { return Types.LONGVARBINARY; }
    public final Class getJavaClass() { return byteArrayClass == null ? byteArrayClass=loadClass("[B") : byteArrayClass; }
    public final Class getJavaType() { return byteArrayClass == null ? byteArrayClass=loadClass("[B") : byteArrayClass; }

    public abstract byte[] getBytes(Object target, ConversionContext ctx) throws SQLException;
    public final String getString(Object target, ConversionContext ctx) throws SQLException {
        byte[] b = getBytes(target, ctx);
        // Decodes with the platform default charset, so bytes that are not valid text in that
        // charset may not come back unchanged through setString.
        return (null == b ? null : new String(b));
    }

    public final Object getObject(Object target, Map m, ConversionContext ctx) throws SQLException {
        return getBytes(target, ctx);
    }

    public abstract void setBytes(Object target, byte[] x, ConversionContext ctx) throws SQLException;
    public final void setString(Object target, String x, ConversionContext ctx) throws SQLException {
        if ( null == x ) { setNull(target, ctx); return; }
        // Encodes with the platform default charset; a null string becomes SQL NULL through
        // setNull.
        setBytes(target, x.getBytes(), ctx);
    }

    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch ( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
