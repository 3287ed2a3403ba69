/*
 * Implements the DOUBLE SQL type around two abstract methods, getDouble and setDouble, which
 * subclasses bind to their storage. Each other getter reads a double, then narrows or wraps it,
 * and adds a truncation warning to the context when the narrowed value differs. Each other setter
 * converts its argument to a double and forwards it. Only BigDecimal values a double cannot hold
 * exactly and strings that cannot be parsed cause a throw. The wrapping getters learn of a SQL
 * NULL from ctx.wasNull, read after getDouble returns.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/**
 * An internal, abstract base class that implements the
 * DOUBLE SQL data type.
 */
public abstract class AbstractDOUBLE extends AbstractType {
    /**
     * Cached Double wrapper class for getJavaClass; getJavaType returns the primitive double type
     * instead.
     */
    static Class doubleClass;

    /**
     * Create an instance of this SQL data type.
     */
    protected AbstractDOUBLE(String cls) { super(cls); }

    public final int getJDBCType() { return Types.DOUBLE; }
    public final Class getJavaClass() { return doubleClass == null ? doubleClass=loadClass("java.lang.Double") : doubleClass; }
    public final Class getJavaType() { return Double.TYPE; }

    public final byte getByte(Object target, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        // The cast drops the fraction and range, and comparing back as doubles spots any loss: 3.7
        // gives 3 plus a warning, 3.0 gives 3 silently, and the narrowed value is returned either
        // way.
        byte i = (byte)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Byte(i), new Double(n)));
        return i;
    }
    public final short getShort(Object target, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        short i = (short)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Short(i), new Double(n)));
        return i;
    }
    public final int getInt(Object target, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        int i = (int)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Integer(i), new Double(n)));
        return i;
    }
    public final long getLong(Object target, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        long i = (long)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Long(i), new Double(n)));
        return i;
    }
    public final float getFloat(Object target, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        // Narrowing to float also warns on lost precision: the nearest float to 0.1 does not equal
        // the double 0.1, so reading 0.1 adds a warning.
        float i = (float)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Float(i), new Double(n)));
        return i;
    }
    public abstract double getDouble(Object target, ConversionContext ctx) throws SQLException;
    public final BigDecimal getBigDecimal(Object target, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        // new BigDecimal(double) keeps the exact binary value, so a stored 0.1 comes back as its
        // full binary expansion rather than 0.1.
        return (ctx.wasNull ? null : new BigDecimal(n));
    }
    public final boolean getBoolean(Object target, ConversionContext ctx) throws SQLException {
        // Any nonzero value, NaN included, reads as true.
        return ( 0D != getDouble(target, ctx) );
    }
    public final String getString(Object target, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        return ( ctx.wasNull ? null : Double.toString(n) );
    }
    public final Object getObject(Object target, Map m, ConversionContext ctx) throws SQLException {
        double n = getDouble(target, ctx);
        return ( ctx.wasNull ? null : new Double(n) );
    }

    public final void setByte(Object target, byte n, ConversionContext ctx) throws SQLException {
        setDouble(target, (double)n, ctx);
    }
    public final void setShort(Object target, short n, ConversionContext ctx) throws SQLException {
        setDouble(target, (double)n, ctx);
    }
    public final void setInt(Object target, int n, ConversionContext ctx) throws SQLException {
        setDouble(target, (double)n, ctx);
    }
    public final void setLong(Object target, long n, ConversionContext ctx) throws SQLException {
        // Widened to double and forwarded with no truncation check.
        setDouble(target, (double)n, ctx);
    }
    public final void setFloat(Object target, float n, ConversionContext ctx) throws SQLException {
        setDouble(target, (double)n, ctx);
    }
    public abstract void setDouble(Object target, double n, ConversionContext ctx) throws SQLException;
    public final void setBigDecimal(Object target, BigDecimal x, ConversionContext ctx) throws SQLException {
        if ( null == x ) { setNull(target, ctx); return; }
        double n = x.doubleValue();
        // The value is accepted only if converting it to double and back gives an equal number:
        // 2.5 passes, and 2.50 does too because compareTo ignores scale, but 0.1 throws because
        // the nearest double is not exactly 0.1.
        BigDecimal d = new BigDecimal(n);
        if ( 0 != x.compareTo(d) ) throw dataTruncationWrite(ctx, new Double(n), x);
        setDouble(target, n, ctx);
    }
    public final void setBoolean(Object target, boolean tf, ConversionContext ctx) throws SQLException {
        // true and false are stored as 1 and 0.
        setDouble(target, (tf?1D:0D), ctx);
    }
    public final void setString(Object target, String x, ConversionContext ctx) throws SQLException {
        if ( null==x ) { setNull(target, ctx); return; }
        try {
            // parseDouble also accepts forms such as "1e3", "NaN" and "Infinity"; a format error
            // is reported as bad DOUBLE data with the input string.
            double n = Double.parseDouble(x);
            setDouble(target, n, ctx);
        } catch ( NumberFormatException e ) {
            throw AbstractExceptions.badData("DOUBLE", x, e);
        }
    }

    /**
     * Wraps a missing class in NoClassDefFoundError, an unchecked error, so the type getters need
     * no throws clause.
     */
    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch ( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
