/*
 * Stores CHAR values as Strings in an array container, at the slot given by the context's index;
 * each instance is built with its own length.
 */
package org.quadevex.jxutil.sql.type;

import java.lang.reflect.Array;

/**
 * A specialized implementation where the container is an array.
 */
public class DefaultCHAR extends AbstractCHAR {


    public DefaultCHAR(final int length) {
        super("DefaultCHAR", length);
    }

    // ------------------------------------------------------------------------
    // Accessors to get and set on the container.
    // ------------------------------------------------------------------------

    public final String getString(final Object x, final ConversionContext ctx) {
        final String value = (String) Array.get(x, ctx.getIndex());
        // The null flag follows the slot, and a null slot comes back as null rather than an empty
        // string.
        ctx.setNull(null == value);
        return value;
    }

    public final void setString(final Object x, final String value,
            final ConversionContext ctx) {
        Array.set(x, ctx.getIndex(), value);
    }

    public final void setNull(final Object x, final ConversionContext ctx) {
        Array.set(x, ctx.getIndex(), null);
    }
}
