package org.quadevex.jxutil.sql.type;

/**
 *  Default implementation of VARCHAR, wrapping java.lang.String
 * 
 */
public class DefaultVARCHAR extends AbstractVARCHAR {

	/**
	 * 
	 *  Constructor
	 * @param precision The precision of the column
	 * 
	 */
	public DefaultVARCHAR(int precision) {
		// A new instance per column, since the precision differs per column.
		super("DefaultVARCHAR", precision);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractVARCHAR#getString(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final String getString(Object obj, ConversionContext context) {
		// The read and the null-flag update both happen while holding the context's monitor.
		synchronized (context) {
			String val = (String)java.lang.reflect.Array.get(obj, context.getIndex());
			context.setNull(null==val);
			return val;
		}
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractVARCHAR#setString(java.lang.Object, java.lang.String, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setString(Object obj, String value, ConversionContext context) {
		// Stored without checking its length against the precision.
		java.lang.reflect.Array.set(obj, context.getIndex(), value);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractVARCHAR#setNull(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

}
