/*
 * Keeps TIMESTAMP values as a two-element Object[] holding a Long of milliseconds and an Integer
 * of nanoseconds, in the array slot at the context's index. setTimestamp splits the value into
 * that pair. getTimestamp rebuilds the Timestamp from the pair and restores the nanoseconds. Null
 * values and setNull empty the slot. The Calendar is unused.
 */
package org.quadevex.jxutil.sql.type;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Default implementation of TIMESTAMP wrapping Object[] containing a Long and an Integer
 */

public class DefaultTIMESTAMP extends AbstractTIMESTAMP {
	/**
	 * Singleton instance of this class
	 */
	public static final DefaultTIMESTAMP instance = new DefaultTIMESTAMP();
	
	/**
	 * Constructor  
	 */
	private DefaultTIMESTAMP() {
		super("DefaultTIMESTAMP");
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTIMESTAMP#getTimestamp(java.lang.Object, java.util.Calendar, ConversionContext)
	 */
	public Timestamp getTimestamp(Object obj, Calendar ignored, ConversionContext context) {
		// Holds the context's monitor across reading the slot and setting its null flag, so other
		// code locked on the same context cannot interleave.
		synchronized (context) {
			Object o[] = (Object[])java.lang.reflect.Array.get(obj, context.getIndex());
			if (null==o) {
				context.setNull(true);
				return null;
			}
			else {
				context.setNull(false);
				// The casts rely on the layout setTimestamp writes: a Long at 0 and an Integer at
				// 1.
				long ms = ((Long)o[0]).longValue();
				int ns = ((Integer)o[1]).intValue();
				Timestamp t = new Timestamp(ms);
				// The constructor only keeps millisecond precision in nanos, so the stored nanos
				// replace it. For example, ms 1500 and ns 500000123 give 1.5 s past the epoch with
				// nanos 500000123.
				t.setNanos(ns);
				return t;
			}
		}
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTIMESTAMP#setTimestamp(java.lang.Object, java.sql.Timestamp, java.util.Calendar, ConversionContext)
	 */
	public void setTimestamp(Object obj, Timestamp value, Calendar ignored, ConversionContext context) {
		if (null==value) 
			java.lang.reflect.Array.set(obj, context.getIndex(), null);
		else
			java.lang.reflect.Array.set(
				obj, context.getIndex(), new Object[] {
					new Long(value.getTime()),
					new Integer(value.getNanos())
				});
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTIMESTAMP#setNull(java.lang.Object, ConversionContext)
	 */
	public void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

}
