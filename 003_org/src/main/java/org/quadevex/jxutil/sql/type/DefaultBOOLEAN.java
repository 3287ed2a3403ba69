/*
 * Stores BOOLEAN values as Boolean objects in an array container, at the slot given by the
 * context's index; the private constructor leaves one shared instance.
 */
package org.quadevex.jxutil.sql.type;

import java.lang.reflect.Array;

/**
 * A specialized implementation where the container is an array.
 */
public class DefaultBOOLEAN extends AbstractBOOLEAN {

    public final static DefaultBOOLEAN instance = new DefaultBOOLEAN();

    private DefaultBOOLEAN() {
        super("DefaultBOOLEAN");
    }

    // ------------------------------------------------------------------------
    // Accessors to get and set on the container.
    // ------------------------------------------------------------------------

    @Override
    public final boolean getBoolean(final Object x, final ConversionContext ctx) {
        // A null slot returns false and sets the context's null flag, so only wasNull tells a
        // stored null from a stored false.
        final Boolean v = (Boolean) Array.get(x, ctx.getIndex());
        if (null == v) {
            ctx.setNull(true);
            return false;
        } else {
            ctx.setNull(false);
            return v.booleanValue();
        }
    }

    @Override
    public final void setBoolean(final Object x, final boolean value,
            final ConversionContext ctx) {
        // The shared TRUE and FALSE constants are stored, so no new Boolean is made per write.
        Array.set(x, ctx.getIndex(), value ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public final void setNull(final Object x, final ConversionContext ctx) {
        Array.set(x, ctx.getIndex(), null);
    }
}
