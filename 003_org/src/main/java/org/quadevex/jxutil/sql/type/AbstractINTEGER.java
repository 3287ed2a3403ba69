/*
 * Implements the INTEGER SQL type around two abstract methods, getInt and setInt, which subclasses
 * bind to their storage. Narrowing reads to byte and short add a truncation warning and still
 * return the narrowed value, while reads to wider types convert directly. Writes from wider or
 * fractional types are checked strictly, and a value that would change when cast to int throws a
 * truncation error instead of being stored. Null results in the wrapping getters are detected
 * through ctx.wasNull after getInt returns.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/**
 * An internal, abstract base class that implements the
 * INTEGER SQL data type.
 */
public abstract class AbstractINTEGER extends AbstractType {
    /**
     * Cached Integer wrapper class for getJavaClass; getJavaType returns the primitive int type.
     */
    static Class integerClass;

    /**
     * Create an instance of this SQL data type.
     */
    protected AbstractINTEGER(String cls) { super(cls); }

    public final int getJDBCType() { return Types.INTEGER; }
    public final Class getJavaClass() { return integerClass == null ? integerClass=loadClass("java.lang.Integer") : integerClass; }
    public final Class getJavaType() { return Integer.TYPE; }

    public final byte getByte(Object target, ConversionContext ctx) throws SQLException {
        int n = getInt(target, ctx);
        // For example, 300 casts to the byte 44; since 300 != 44, a warning is added and 44 is
        // still returned.
        byte i = (byte)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Byte(i), new Integer(n)));
        return i;
    }
    public final short getShort(Object target, ConversionContext ctx) throws SQLException {
        int n = getInt(target, ctx);
        // 70000 casts to 4464, so the value differs and a warning is added.
        short i = (short)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Short(i), new Integer(n)));
        return i;
    }
    public abstract int getInt(Object target, ConversionContext ctx) throws SQLException;
    public final long getLong(Object target, ConversionContext ctx) throws SQLException {
        // Every int fits in a long, so no check is needed.
        return (long) getInt(target, ctx);
    }
    public final float getFloat(Object target, ConversionContext ctx) throws SQLException {
        return (float) getInt(target, ctx);
    }
    public final double getDouble(Object target, ConversionContext ctx) throws SQLException {
        // A double holds every int exactly.
        return (double) getInt(target, ctx);
    }
    public final BigDecimal getBigDecimal(Object target, ConversionContext ctx) throws SQLException {
        int n = getInt(target, ctx);
        // The int goes through double, which is exact for every int, so the BigDecimal equals the
        // stored value.
        return ( ctx.wasNull ? null : new BigDecimal((double)n) );
    }
    public final boolean getBoolean(Object target, ConversionContext ctx) throws SQLException {
        return ( 0 != getInt(target, ctx) );
    }
    public final String getString(Object target, ConversionContext ctx) throws SQLException {
        int n = getInt(target, ctx);
        return ( ctx.wasNull ? null : Integer.toString(n) );
    }
    public final Object getObject(Object target, Map m, ConversionContext ctx) throws SQLException {
        int n = getInt(target, ctx);
        return ( ctx.wasNull ? null : new Integer(n) );
    }

    public final void setByte(Object target, byte n, ConversionContext ctx) throws SQLException {
        setInt(target, (int)n, ctx);
    }
    public final void setShort(Object target, short n, ConversionContext ctx) throws SQLException {
        setInt(target, (int)n, ctx);
    }
    public abstract void setInt(Object target, int n, ConversionContext ctx) throws SQLException;
    public final void setLong(Object target, long x, ConversionContext ctx) throws SQLException {
        // 3000000000L casts to -1294967296, which differs, so the write throws instead of storing
        // a wrapped value.
        int n = (int)x;
        if ( x != n ) throw dataTruncationWrite(ctx, new Integer(n), new Long(x));
        setInt(target, n, ctx);
    }
    public final void setFloat(Object target, float x, ConversionContext ctx) throws SQLException {
        int n = (int)x;
        // 2.5f casts to 2 and throws; NaN casts to 0, which also differs, so it throws too.
        if ( x != n ) throw dataTruncationWrite(ctx, new Integer(n), new Float(x));
        setInt(target, n, ctx);
    }
    public final void setDouble(Object target, double x, ConversionContext ctx) throws SQLException {
        int n = (int)x;
        if ( x != n ) throw dataTruncationWrite(ctx, new Integer(n), new Double(x));
        setInt(target, n, ctx);
    }
    public final void setBigDecimal(Object target, BigDecimal x, ConversionContext ctx) throws SQLException {
        if ( null == x ) { setNull(target, ctx); return; }
        // intValue drops the fraction and keeps only the low 32 bits, and comparing back catches
        // both: 7.5 throws, while 7.00 passes because compareTo ignores scale.
        int n = x.intValue();
        BigDecimal d = new BigDecimal((double)n);
        if ( 0 != x.compareTo(d) ) throw dataTruncationWrite(ctx, new Integer(n), x);
        setInt(target, n, ctx);
    }
    public final void setBoolean(Object target, boolean tf, ConversionContext ctx) throws SQLException {
        // true and false are stored as 1 and 0.
        setInt(target, (tf?1:0), ctx);
    }
    public final void setString(Object target, String x, ConversionContext ctx) throws SQLException {
        if ( null==x ) { setNull(target, ctx); return; }
        try {
            // parseInt rejects decimals such as "1.0" and surrounding spaces; both are reported as
            // bad INTEGER data.
            int n = Integer.parseInt(x);
            setInt(target, n, ctx);
        } catch ( NumberFormatException e ) {
            throw AbstractExceptions.badData("INTEGER", x, e);
        }
    }

    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch ( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
