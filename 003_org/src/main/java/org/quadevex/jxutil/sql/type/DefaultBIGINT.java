package org.quadevex.jxutil.sql.type;

import java.lang.reflect.Array;

/**
 * A specialized implementation where the container is an array.
 */
public class DefaultBIGINT extends AbstractBIGINT {

    /**
     * This is the shared instance, and the private constructor keeps it the only one.
     */
    public final static DefaultBIGINT instance = new DefaultBIGINT();

    private DefaultBIGINT() {
        super("DefaultBIGINT");
    }

    // ------------------------------------------------------------------------
    // Accessors to get and set on the container.
    // ------------------------------------------------------------------------

    /**
     * Called to get 'long' from the container at the current position.
     */
    public final long getLong(final Object x, final ConversionContext ctx) {
        // The container must be an array of references, with each slot either a Long or null. Any
        // other element type fails the cast.
        final Long v = (Long) Array.get(x, ctx.getIndex());
        if (null == v) {
            ctx.setNull(true);
            // A null slot reads as 0, and only ctx.wasNull() tells it apart from a stored zero.
            return 0;
        } else {
            ctx.setNull(false);
            return v.longValue();
        }
    }

    /**
     * Set a 'long' into a given container at a given position.
     */
    public final void setLong(final Object x, final long value,
            final ConversionContext ctx) {
        Array.set(x, ctx.getIndex(), new Long(value));
    }

    /**
     * Set an 'null' into a given container at a given position.
     */
    public final void setNull(final Object x, final ConversionContext ctx) {
        // Storing null needs a reference array. A primitive long[] would be rejected by Array.set.
        Array.set(x, ctx.getIndex(), null);
    }
}
