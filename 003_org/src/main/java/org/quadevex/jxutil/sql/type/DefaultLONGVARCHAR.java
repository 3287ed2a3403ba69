package org.quadevex.jxutil.sql.type;

/**
 *  Default implementation of LONGVARCHAR wrapping java.lang.String 
 * 
 */
public class DefaultLONGVARCHAR extends AbstractLONGVARCHAR {
	
	/**
	 *  Singleton instance of this class 
	 */
	public static final DefaultLONGVARCHAR instance = new DefaultLONGVARCHAR();

	/**
	 *  
	 * Constructor
	 * 
	 */
	private DefaultLONGVARCHAR() {
		super("DefaultLONGVARCHAR");
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractLONGVARCHAR#getString(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final String getString(Object obj, ConversionContext context) {
		String val = (String)java.lang.reflect.Array.get(obj, context.getIndex());
		// The flag is set on every read, so a previous cell's state is always overwritten.
		context.setNull(null==val);
		return val;
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractLONGVARCHAR#setString(java.lang.Object, java.lang.String, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setString(Object obj, String value, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), value);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractLONGVARCHAR#setNull(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

	/**
	 * Builds an SQL literal from the cell; the context's null flag is not updated here.
	 */
	public String getLiteral(Object obj, ConversionContext context) {
		String val = (String)java.lang.reflect.Array.get(obj, context.getIndex());
		if (null==val)
			return ("NULL");
		else {
			StringBuffer b = new StringBuffer();
			b.append('\'');

			// quotes are escaped by doubling them, as in standard SQL
			for (int pos = 0; pos < val.length(); pos++) {
				char c = val.charAt(pos);
				// Each quote is doubled, e.g. it's becomes 'it''s';
				// a\b stays 'a\b'.
				if ('\'' == c)
					b.append('\'');
				b.append(c);
			}
			b.append('\'');
			return b.toString();
		}
	}
	
}
