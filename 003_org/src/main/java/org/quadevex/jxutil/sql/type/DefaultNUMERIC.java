package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;

/**
 *  Implementation of NUMERIC wrapping java.math.BigDecimal 
 * 
 */
public class DefaultNUMERIC extends AbstractNUMERIC {
	
	/**
	 * 
	 *  Constructor
	 * @param precision The precision of the datatype
	 * @param scale The scale of the datatype
	 * 
	 */
	public DefaultNUMERIC(int precision, int scale) {
		// Not a singleton: each column gets its own instance because precision and scale vary per
		// column.
		super("DefaultNUMERIC", precision, scale);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractNUMERIC#getBigDecimal(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final BigDecimal getBigDecimal(Object obj, ConversionContext context) {
		BigDecimal value = (BigDecimal)java.lang.reflect.Array.get(obj, context.getIndex());
		// Unlike the primitive getters, NULL comes back as null rather than a zero value, and the
		// flag is set as well.
		if (null==value) {
			context.setNull(true);
			return null;
		}
		else {
			context.setNull(false);
			return value;
		}
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractNUMERIC#setBigDecimal(java.lang.Object, java.math.BigDecimal, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setBigDecimal(Object obj, BigDecimal value, ConversionContext context) {
		// Stored as given; no rounding to this type's scale happens here.
		java.lang.reflect.Array.set(obj, context.getIndex(), value);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractNUMERIC#setNull(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

}
