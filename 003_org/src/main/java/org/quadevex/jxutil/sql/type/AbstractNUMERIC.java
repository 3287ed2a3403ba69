/*
 * Implements the NUMERIC SQL type with BigDecimal at its centre. Subclasses supply getBigDecimal
 * and setBigDecimal, and every other accessor converts through them. Reads narrow the BigDecimal
 * to the requested primitive and add a truncation warning when converting back gives a different
 * number. A null BigDecimal reads as zero, or as false, with no warning. Writes build a BigDecimal
 * from the argument and forward it. Precision and scale are fixed at construction.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

/**
 * An internal, abstract base class that implements the
 * NUMERIC SQL data type.
 */
public abstract class AbstractNUMERIC extends AbstractType {
    /**
     * Declared precision and scale, set once in the constructor and returned by getPrecision and
     * getScale.
     */
    protected final int precision;
    protected final int scale;
    static Class bigDecimalClass;

    /**
     * Create an instance of this SQL data type.
     */
    protected AbstractNUMERIC(String cls, int precision, int scale) {
        super(cls);
        this.precision = precision;
        this.scale = scale;
    }

    public final int getJDBCType() { return Types.NUMERIC; }
    public final Class getJavaClass() { return bigDecimalClass == null ? bigDecimalClass=loadClass("java.math.BigDecimal") : bigDecimalClass; }
    public final Class getJavaType() { return bigDecimalClass == null ? bigDecimalClass=loadClass("java.math.BigDecimal") : bigDecimalClass; }
    public final int getPrecision() { return precision; }
    public final int getScale()  { return scale; }

    public final byte getByte(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        if ( null == x ) return (byte)0;
        // byteValue keeps only the low bits of the integer part, so 300 gives 44 and 1.5 gives 1;
        // both differ on comparison and add a warning.
        byte i = x.byteValue();
        BigDecimal d = new BigDecimal((double)i);
        if ( 0 != x.compareTo(d) ) ctx.addWarning(dataTruncationRead(ctx, new Byte(i), x));
        return i;
    }
    public final short getShort(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        if ( null == x ) return (short)0;
        short i = x.shortValue();
        BigDecimal d = new BigDecimal((double)i);
        if ( 0 != x.compareTo(d) ) ctx.addWarning(dataTruncationRead(ctx, new Short(i), x));
        return i;
    }
    public final int getInt(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        if ( null == x ) return 0;
        int i = x.intValue();
        // The int is rebuilt through double, which is exact for every int.
        BigDecimal d = new BigDecimal((double)i);
        if ( 0 != x.compareTo(d) ) ctx.addWarning(dataTruncationRead(ctx, new Integer(i), x));
        return i;
    }
    public final long getLong(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        if ( null == x ) return (long)0;
        long i = x.longValue();
        BigDecimal d = new BigDecimal((double)i);
        if ( 0 != x.compareTo(d) ) ctx.addWarning(dataTruncationRead(ctx, new Long(i), x));
        return i;
    }
    public final float getFloat(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        if ( null == x ) return (float)0;
        float i = x.floatValue();
        BigDecimal d = new BigDecimal((double)i);
        if ( 0 != x.compareTo(d) ) ctx.addWarning(dataTruncationRead(ctx, new Float(i), x));
        return i;
    }
    public final double getDouble(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        if ( null == x ) return (double)0;
        double i = x.doubleValue();
        // new BigDecimal(double) is exact, so reading 0.1 returns the nearest double with a
        // warning, because that double's exact value is not 0.1.
        BigDecimal d = new BigDecimal(i);
        if ( 0 != x.compareTo(d) ) ctx.addWarning(dataTruncationRead(ctx, new Double(i), x));
        return i;
    }
    public abstract BigDecimal getBigDecimal(Object target, ConversionContext ctx) throws SQLException;
    public final boolean getBoolean(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        // compareTo ignores scale, so 0.00 reads as false; null also reads as false.
        return ( null == x ? false : 0 != BD_ZERO.compareTo(x) );
    }
    public final String getString(Object target, ConversionContext ctx) throws SQLException {
        BigDecimal x = getBigDecimal(target, ctx);
        return ( null == x ? null : x.toString() );
    }
    public final Object getObject(Object target, Map m, ConversionContext ctx) throws SQLException {
        return getBigDecimal(target, ctx);
    }

    public final void setByte(Object target, byte x, ConversionContext ctx) throws SQLException {
        setBigDecimal(target, new BigDecimal((double)x), ctx);
    }
    public final void setShort(Object target, short x, ConversionContext ctx) throws SQLException {
        setBigDecimal(target, new BigDecimal((double)x), ctx);
    }
    public final void setInt(Object target, int x, ConversionContext ctx) throws SQLException {
        // Every int is exact in a double, so the BigDecimal equals x.
        setBigDecimal(target, new BigDecimal((double)x), ctx);
    }
    public final void setLong(Object target, long x, ConversionContext ctx) throws SQLException {
        // valueOf(long) is exact for every long.
        setBigDecimal(target, BigDecimal.valueOf(x), ctx);
    }
    public final void setFloat(Object target, float x, ConversionContext ctx) throws SQLException {
        // The BigDecimal keeps the float's exact binary value, so 0.1f is stored as a long
        // expansion rather than 0.1; NaN or infinity make the constructor throw
        // NumberFormatException.
        setBigDecimal(target, new BigDecimal(x), ctx);
    }
    public final void setDouble(Object target, double x, ConversionContext ctx) throws SQLException {
        setBigDecimal(target, new BigDecimal(x), ctx);
    }
    public abstract void setBigDecimal(Object target, BigDecimal x, ConversionContext ctx) throws SQLException;
    public final void setBoolean(Object target, boolean tf, ConversionContext ctx) throws SQLException {
        // true and false are stored as BD_ONE and BD_ZERO.
        setBigDecimal(target, (tf?BD_ONE:BD_ZERO), ctx);
    }
    public final void setString(Object target, String x, ConversionContext ctx) throws SQLException {
        if ( null == x ) { setNull(target, ctx); return; }
        try {
            // The string constructor accepts exponent forms such as "1E+3"; other invalid input,
            // including surrounding spaces, throws NumberFormatException, which is reported as bad
            // NUMERIC data.
            setBigDecimal(target, new BigDecimal(x), ctx);
        } catch ( NumberFormatException e ) {
            throw AbstractExceptions.badData("NUMERIC", x, e);
        }
    }

    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch ( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
