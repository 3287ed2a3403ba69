/*
 * Implements the REAL SQL type around two abstract methods, getFloat and setFloat, which
 * subclasses bind to their storage. Narrowing reads add a truncation warning to the context and
 * return the narrowed value, and widening to double or BigDecimal is exact. A write from double or
 * BigDecimal throws a truncation error unless the float it becomes holds the same number. Other
 * numeric and string writes round to a float without a check. Null results in the wrapping getters
 * come from ctx.wasNull, read after getFloat.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/**
 * An internal, abstract base class that implements the
 * REAL SQL data type.
 */
public abstract class AbstractREAL extends AbstractType {
    /**
     * Cached Float wrapper class for getJavaClass; getJavaType returns the primitive float type.
     */
    static Class floatClass;

    /**
     * Create an instance of this SQL data type.
     */
    protected AbstractREAL(String cls) { super(cls); }

    public final int getJDBCType() { return Types.REAL; }
    public final Class getJavaClass() { return floatClass == null ? floatClass=loadClass("java.lang.Float") : floatClass; }
    public final Class getJavaType() { return Float.TYPE; }

    public final byte getByte(Object target, ConversionContext ctx) throws SQLException {
        float n = getFloat(target, ctx);
        // For example, 2.75f gives 2 plus a warning, while 2.0f gives 2 silently.
        byte i = (byte)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Byte(i), new Float(n)));
        return i;
    }
    public final short getShort(Object target, ConversionContext ctx) throws SQLException {
        float n = getFloat(target, ctx);
        short i = (short)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Short(i), new Float(n)));
        return i;
    }
    public final int getInt(Object target, ConversionContext ctx) throws SQLException {
        float n = getFloat(target, ctx);
        int i = (int)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Integer(i), new Float(n)));
        return i;
    }
    public final long getLong(Object target, ConversionContext ctx) throws SQLException {
        float n = getFloat(target, ctx);
        long i = (long)n;
        if ( n != i ) ctx.addWarning(dataTruncationRead(ctx, new Long(i), new Float(n)));
        return i;
    }
    public abstract float getFloat(Object target, ConversionContext ctx) throws SQLException;
    public final double getDouble(Object target, ConversionContext ctx) throws SQLException {
        // Widening float to double is exact, so no check is needed.
        return (double) getFloat(target, ctx);
    }
    public final BigDecimal getBigDecimal(Object target, ConversionContext ctx) throws SQLException {
        float n = getFloat(target, ctx);
        // The BigDecimal holds the float's exact binary value, so 0.1f comes back as its binary
        // expansion.
        return (ctx.wasNull ? null : new BigDecimal(n));
    }
    public final boolean getBoolean(Object target, ConversionContext ctx) throws SQLException {
        // Any nonzero value, NaN included, reads as true.
        return ( 0F != getFloat(target, ctx) );
    }
    public final String getString(Object target, ConversionContext ctx) throws SQLException {
        float n = getFloat(target, ctx);
        return ( ctx.wasNull ? null : Float.toString(n) );
    }
    public final Object getObject(Object target, Map m, ConversionContext ctx) throws SQLException {
        float n = getFloat(target, ctx);
        return ( ctx.wasNull ? null : new Float(n) );
    }

    public final void setByte(Object target, byte n, ConversionContext ctx) throws SQLException {
        setFloat(target, (float)n, ctx);
    }
    public final void setShort(Object target, short n, ConversionContext ctx) throws SQLException {
        setFloat(target, (float)n, ctx);
    }
    public final void setInt(Object target, int n, ConversionContext ctx) throws SQLException {
        setFloat(target, (float)n, ctx);
    }
    public final void setLong(Object target, long n, ConversionContext ctx) throws SQLException {
        // Widened to float and forwarded with no truncation check.
        setFloat(target, (float)n, ctx);
    }
    public abstract void setFloat(Object target, float n, ConversionContext ctx) throws SQLException;
    public final void setDouble(Object target, double x, ConversionContext ctx) throws SQLException {
        // The double must survive a float round trip: 0.5 passes, but 0.1 throws because the
        // nearest float differs from the double 0.1.
        float n = (float)x;
        if ( x != n ) throw dataTruncationWrite(ctx, new Float(n), new Double(x));
        setFloat(target, n, ctx);
    }
    public final void setBigDecimal(Object target, BigDecimal x, ConversionContext ctx) throws SQLException {
        if ( null == x ) { setNull(target, ctx); return; }
        float n = x .floatValue();
        if ( Float.NaN != n ) {
            BigDecimal d = new BigDecimal(n);
            // The value is stored only when the float's exact value equals x under compareTo: 2.5
            // is stored, while 0.1 throws and reports the float it would have become.
            if ( 0 == x.compareTo(d) ) {
                setFloat(target, n, ctx);
                return;
            }
        }
        throw dataTruncationWrite(ctx, new Float(n), x);
    }
    public final void setBoolean(Object target, boolean tf, ConversionContext ctx) throws SQLException {
        setFloat(target, (tf?1F:0F), ctx);
    }
    public final void setString(Object target, String x, ConversionContext ctx) throws SQLException {
        if ( null==x ) { setNull(target, ctx); return; }
        try {
            // parseFloat rounds to the nearest float with no truncation check, so "0.1" is stored
            // even though setBigDecimal would reject 0.1.
            float n = Float.parseFloat(x);
            setFloat(target, n, ctx);
        } catch ( NumberFormatException e ) {
            throw AbstractExceptions.badData("REAL", x, e);
        }
    }

    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch ( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
