/*
 * Keeps TIME values as Long millisecond counts in the array slot at the context's index. getTime
 * rebuilds a java.sql.Time from the Long, and setTime stores value.getTime(). A null Time and
 * setNull both empty the slot. The Calendar is unused both ways, so no time-zone shift is applied.
 */
package org.quadevex.jxutil.sql.type;

import java.sql.Time;
import java.util.Calendar;

/**
 * Default implementation of TIME wrapping Long 
 */

public class DefaultTIME extends AbstractTIME {

	/**
	 * Singleton instance of this class 
	 */
	public static final DefaultTIME instance = new DefaultTIME();
	
	/**
	 * Constructor 
	 */
	private DefaultTIME() {
		super("DefaultTIME");
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTIME#getTime(java.lang.Object, java.util.Calendar, ConversionContext)
	 */
	public Time getTime(Object obj, Calendar ignored, ConversionContext context) {
		Long value = (Long)java.lang.reflect.Array.get(obj, context.getIndex());
		if (null==value) {
			context.setNull(true);
			return null;
		}
		else {
			context.setNull(false);
			// For example, a stored 3600000 gives a Time one hour after the epoch.
			return new Time(value.longValue());
		}
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTIME#setTime(java.lang.Object, java.sql.Time, java.util.Calendar, ConversionContext)
	 */
	public void setTime(Object obj, Time value, Calendar ignored, ConversionContext context) {
		// A null Time empties the slot, just as setNull does, so a later getTime raises the null
		// flag and returns null.
		if (null==value)
			java.lang.reflect.Array.set(obj, context.getIndex(), null);
		else
			java.lang.reflect.Array.set(obj, context.getIndex(), new Long(value.getTime()));
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTIME#setNull(java.lang.Object, ConversionContext)
	 */
	public void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

}
