/*
 * Keeps SMALLINT values as Short objects in the array slot at the context's index. getShort
 * unboxes the slot, setShort boxes its argument, and setNull empties the slot. Because there is no
 * per-column field, the one shared instance serves every column.
 */
package org.quadevex.jxutil.sql.type;

/**
 *  Implementation of the SMALLINT datatype wrapping java.lang.Short 
 * 
 */
public class DefaultSMALLINT extends AbstractSMALLINT {

	/**
	 *  The singleton instance of this class
	 */	
	public static final DefaultSMALLINT instance = new DefaultSMALLINT();

	/**
	 *  
	 * Constructor
	 * 
	 */
	private DefaultSMALLINT() {
		super("DefaultSMALLINT");
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractSMALLINT#getShort(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final short getShort(Object obj, ConversionContext context) {
		// The cast fails unless the slot holds a Short or null; an out-of-range index makes
		// Array.get throw.
		Short value = (Short)java.lang.reflect.Array.get(obj, context.getIndex());
		if (null==value) {
			context.setNull(true);
			// The null flag must be read after this call, because a stored 0 returns the same
			// value.
			return 0;
		}
		else {
			context.setNull(false);
			return value.shortValue();
		}
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractSMALLINT#setShort(java.lang.Object, short, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setShort(Object obj, short value, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), new Short(value));
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractSMALLINT#setNull(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

}
