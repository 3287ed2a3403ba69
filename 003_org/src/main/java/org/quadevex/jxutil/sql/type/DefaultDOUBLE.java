package org.quadevex.jxutil.sql.type;

import java.lang.reflect.Array;

/**
 * A specialized implementation where the container is an array.
 */
public class DefaultDOUBLE extends AbstractDOUBLE {

    /**
     * This is the shared instance, and the private constructor keeps it the only one.
     */
    public final static DefaultDOUBLE instance = new DefaultDOUBLE();

    private DefaultDOUBLE() {
        super("DefaultDOUBLE");
    }

    // ------------------------------------------------------------------------
    // Accessors to get and set on the container.
    // ------------------------------------------------------------------------

    /**
     * Called to get 'double' from the container at the current position.
     */
    public final double getDouble(final Object x, final ConversionContext ctx) {
        // Each slot must be a Double or null. A null slot reads as 0, and ctx.wasNull() separates
        // it from a stored 0.0.
        final Double v = (Double) Array.get(x, ctx.getIndex());
        if (null == v) {
            ctx.setNull(true);
            return 0;
        } else {
            ctx.setNull(false);
            return v.doubleValue();
        }
    }

    /**
     * Set a 'double' into a given container at a given position.
     */
    public final void setDouble(final Object x, final double value,
            final ConversionContext ctx) {
        // The double is boxed as is, so NaN and the infinities are stored and read back unchanged.
        Array.set(x, ctx.getIndex(), new Double(value));
    }

    /**
     * Set an 'null' into a given container at a given position.
     */
    public final void setNull(final Object x, final ConversionContext ctx) {
        // Storing null needs a reference array such as Double[] or Object[], not double[].
        Array.set(x, ctx.getIndex(), null);
    }
}
