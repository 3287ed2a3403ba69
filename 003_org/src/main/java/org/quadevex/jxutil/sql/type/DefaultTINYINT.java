/*
 * Keeps TINYINT values as Byte objects in the array slot at the context's index. getByte returns 0
 * and raises the context's null flag when the slot is empty. setByte stores a boxed Byte, and
 * setNull clears the slot.
 */
package org.quadevex.jxutil.sql.type;

/**
 *  Implementation of the TINYINT datatype, wrapping java.lang.Byte 
 * 
 */
public class DefaultTINYINT extends AbstractTINYINT {
	/**
	 *  The singleton instance of this class
	 */	
	public static final DefaultTINYINT instance = new DefaultTINYINT();

	/**
	 *  
	 * Constructor 
	 */
	private DefaultTINYINT() {
		super("DefaultTINYINT");
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTINYINT#getByte(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final byte getByte(Object obj, ConversionContext context) {
		// A slot holding anything but a Byte or null fails this cast. An index outside the array
		// makes Array.get throw.
		Byte value = (Byte)java.lang.reflect.Array.get(obj, context.getIndex());
		if (null==value) {
			context.setNull(true);
			// 0 is also a legal stored byte, so callers must check the null flag.
			return 0;
		}
		else {
			context.setNull(false);
			return value.byteValue();
		}
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTINYINT#setByte(java.lang.Object, byte, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setByte(Object obj, byte value, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), new Byte(value));
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractTINYINT#setNull(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public final void setNull(Object obj, ConversionContext context) {
		java.lang.reflect.Array.set(obj, context.getIndex(), null);
	}

}
