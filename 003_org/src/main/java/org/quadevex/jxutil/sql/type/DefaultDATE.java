package org.quadevex.jxutil.sql.type;

import java.lang.reflect.Array;
import java.sql.Date;
import java.util.Calendar;

/**
 * A specialized implementation for the JDBC DATE type where the container is
 * an array. <p>
 * <p>
 * The stored value is a long.
 * 
 */
public class DefaultDATE extends AbstractDATE {

    public final static DefaultDATE instance = new DefaultDATE();

    private DefaultDATE() {
        super("DefaultDATE");
    }

    // ------------------------------------------------------------------------
    // Accessors to get and set on the container.
    // ------------------------------------------------------------------------

    public final Date getDate(final Object x, final Calendar cal,
            final ConversionContext ctx) {
        // Each slot holds a Long of milliseconds, not a Date. A new Date is built on every read.
        final Long v = (Long) Array.get(x, ctx.getIndex());
        if (null == v) {
            ctx.setNull(true);
            return null;
        } else {
            ctx.setNull(false);
            return new Date(v.longValue());
        }
    }

    /**
     * The calendar is not consulted, and the Date's millisecond value is stored as is.
     */
    public void setDate(final Object x, final Date value, final Calendar cal,
            final ConversionContext ctx) {
        final Long l = new Long(value.getTime());
        Array.set(x, ctx.getIndex(), l);
    }

    public void setNull(final Object x, final ConversionContext ctx) {
        Array.set(x, ctx.getIndex(), null);
    }
}
