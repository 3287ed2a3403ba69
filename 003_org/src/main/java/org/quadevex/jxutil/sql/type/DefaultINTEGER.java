/*
 * Keeps INTEGER values as Integer objects in an array slot chosen by the context's index. Reads
 * return 0 for an empty slot and raise the context's null flag. Writes box the int, and setNull
 * empties the slot.
 */
package org.quadevex.jxutil.sql.type;

/**
 *  Implementation of INTEGER wrapping java.lang.Integer
 *
 */
public class DefaultINTEGER extends AbstractINTEGER {
	
	/**
	 *  The singleton instance of this class 
	 */	
	public static final DefaultINTEGER instance = new DefaultINTEGER();

	/**
	 * 
	 *  Constructor
	 *  
	 */
	private DefaultINTEGER() {
		super("DefaultINTEGER");
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractINTEGER#getInt(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final int getInt(Object obj, ConversionContext context) {
		// Array.get throws unless obj is an array and the index is in range; the cast needs an
		// Integer or null in the slot.
		Integer value = (Integer)java.lang.reflect.Array.get(obj, context.getIndex());
		if (null==value) {
			// A stored 0 also returns 0, so only this flag tells SQL null apart.
			context.setNull(true);
			return 0;
		}
		else {
			context.setNull(false);
			return value.intValue();
		}
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractINTEGER#setInt(java.lang.Object, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setInt(Object obj, int value, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), new Integer(value));
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractINTEGER#setNull(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

}
