package org.quadevex.jxutil.io;

import java.math.BigInteger;

/**
 * Data converter.
 * @see org.quadevex.jxutil.io
 */
public abstract class DataConverter {

	/**
	 * Not publicly instantiable constructor.
	 */
	DataConverter() {
		//forbidden
	}
	
	/**
	 * Not supported; always throws InternalError.
	 */
	public static DataConverter getInstance() {
		// No default byte order is chosen; callers must pick one through getInstance(boolean).
		throw new InternalError();
	}
	
	/**
	 * Get architecture DataConverter.
	 * @param bigEndian big or little endian
	 */
	public static DataConverter getInstance(boolean bigEndian) {
		// Both instances are shared, so repeated calls return the same object.
		return bigEndian ? DataConverterBE.instance : DataConverterLE.instance;
	}

	/**
	 * Get signed byte from the given array.
	 */
	public final byte getByte(byte[] array, int offset) {
		// No accessor here checks bounds; offset plus the value's width must lie within the array,
		// or ArrayIndexOutOfBoundsException follows.
		return array[offset];
	}

	/**
	 * Get unsigned byte from the given array.
	 */
	public final int getUnsignedByte(byte[] array, int offset) {
		// The mask undoes sign extension: byte 0xFF gives 255, not -1.
		return array[offset] & 0xFF;
	}

	/**
	 * Get signed short from the given array.
	 */
	abstract public short getShort(byte[] a, int offset);
	
	/**
	 * Get unsigned short from the given array.
	 */
	public final int getUnsignedShort(byte[] a, int offset) {
		// Example: bytes FF FE read big endian give short -2, masked to 65534.
		return getShort(a, offset) & 0xFFFF;
	}
	
	/**
	 * Get signed int from the given array.
	 */
	abstract public int getInt(byte[] a, int offset);
	
	/**
	 * Get unsigned int from the given array.
	 */
	public final long getUnsignedInt(byte[] a, int offset) {
		// The long mask keeps values at or above 2^31 positive: four 0xFF bytes give 4294967295.
		return getInt(a, offset) & 0xFFFFFFFFL;
	}
	
	/**
	 * Get signed long from the given array.
	 */
	abstract public long getLong(byte[] a, int offset);
	
	/**
	 * Unsigned long is not supported; always throws InternalError.
	 */
	public final BigInteger getUnsignedLong(byte[] a, int offset) {
		throw new InternalError();
	}
	
	/**
	 * Get float from the given array.
	 */
	public final float getFloat(byte[] a, int offset) {
		// The four bytes are read in this converter's byte order, then the bits are taken as an
		// IEEE 754 float.
		return Float.intBitsToFloat(getInt(a, offset));
	}
	
	/**
	 * Get double from the given array.
	 */
	public final double getDouble(byte[] a, int offset) {
		return Double.longBitsToDouble(getLong(a, offset));
	}

	/**
	 * Get signed byte from the given array.
	 */
	public final byte getByte(byte[] array) {
		return array[0];
	}

	/**
	 * Get unsigned byte from the given array.
	 */
	public final int getUnsignedByte(byte[] array) {
		return array[0] & 0xFF;
	}

	/**
	 * Get signed short from the given array.
	 */
	public final short getShort(byte[] a) {
		return getShort(a, 0);
	}
	
	/**
	 * Get unsigned short from the given array.
	 */
	public final int getUnsignedShort(byte[] a) {
		return getShort(a, 0) & 0xFFFF;
	}
	
	/**
	 * Get signed int from the given array.
	 */
	public final int getInt(byte[] a) {
		return getInt(a, 0);
	}
	
	/**
	 * Get unsigned int from the given array.
	 */
	public final long getUnsignedInt(byte[] a) {
		return getInt(a, 0) & 0xFFFFFFFFL;
	}
	
	/**
	 * Get signed long from the given array.
	 */
	public final long getLong(byte[] a) {
		return getLong(a, 0);
	}
	
	/**
	 * Unsigned long is not supported; always throws InternalError.
	 */
	public final BigInteger getUnsignedLong(byte[] a) {
		throw new InternalError();
	}
	
	/**
	 * Get float from the given array.
	 */
	public final float getFloat(byte[] a) {
		return Float.intBitsToFloat(getInt(a, 0));
	}
	
	/**
	 * Get double from the given array.
	 */
	public final double getDouble(byte[] a) {
		return Double.longBitsToDouble(getLong(a, 0));
	}

	/**
	 * Put signed byte to the given array.
	 */
	public final void setByte(byte n, byte[] array, int offset) {
		array[offset] = n;
	}

	/**
	 * Put unsigned byte to the given array.
	 */
	public final void setUnsignedByte(int n, byte[] array, int offset) {
		// Only the low 8 bits are kept; 255 and -1 store the same byte, and 256 stores 0.
		array[offset] = (byte) n;
	}

	/**
	 * Put signed short to the given array.
	 */
	abstract public void setShort(short n, byte[] a, int offset);
		
	/**
	 * Put unsigned short to the given array.
	 */
	public final void setUnsignedShort(int n, byte[] a, int offset) {
		// Values outside 0..65535 are cut to their low 16 bits without any error.
		setShort((short) n, a, offset);
	}
		
	/**
	 * Put signed int to the given array.
	 */
	abstract public void setInt(int n, byte[] a, int offset);
		
	/**
	 * Put unsigned int to the given array.
	 */
	public final void setUnsignedInt(long n, byte[] a, int offset) {
		// Only the low 32 bits are stored; 4294967295 writes the same bytes as -1.
		setInt((int) n, a, offset);
	}
		
	/**
	 * Put signed long to the given array.
	 */
	abstract public void setLong(long n, byte[] a, int offset);
		
	/**
	 * Unsigned long is not supported; always throws InternalError.
	 */
	public final void setUnsignedLong(BigInteger n, byte[] a, int offset) {
		throw new InternalError();
	}
		
	/**
	 * Put float to the given array.
	 */
	public final void setFloat(float n, byte[] a, int offset) {
		// Every NaN is written as the single canonical pattern floatToIntBits returns.
		setInt(Float.floatToIntBits(n), a, offset);
	}
		
	/**
	 * Put double to the given array.
	 */
	public final void setDouble(double n, byte[] a, int offset) {
		// Every NaN is written as the single canonical pattern doubleToLongBits returns.
		setLong(Double.doubleToLongBits(n), a, offset);
	}

	/**
	 * Put signed byte to the given array.
	 */
	public final void setByte(byte n, byte[] array) {
		array[0] = n;
	}

	/**
	 * Put unsigned byte to the given array.
	 */
	public final void setUnsignedByte(int n, byte[] array) {
		array[0] = (byte) n;
	}

	/**
	 * Put signed short to the given array.
	 */
	public final void setShort(short n, byte[] a) {
		setShort(n, a, 0);
	}
		
	/**
	 * Put unsigned short to the given array.
	 */
	public final void setUnsignedShort(int n, byte[] a) {
		setUnsignedShort(n, a, 0);
	}
		
	/**
	 * Put signed int to the given array.
	 */
	public final void setInt(int n, byte[] a) {
		setInt(n, a, 0);
	}
		
	/**
	 * Put unsigned int to the given array.
	 */
	public final void setUnsignedInt(long n, byte[] a) {
		setUnsignedInt(n, a, 0);
	}
		
	/**
	 * Put signed long to the given array.
	 */
	public final void setLong(long n, byte[] a) {
		setLong(n, a, 0);
	}
		
	/**
	 * Unsigned long is not supported; always throws InternalError.
	 */
	public final void setUnsignedLong(BigInteger n, byte[] a) {
		// Delegates to the offset form, which throws InternalError.
		setUnsignedLong(n, a, 0);
	}
		
	/**
	 * Put float to the given array.
	 */
	public final void setFloat(float n, byte[] a) {
		setInt(Float.floatToIntBits(n), a, 0);
	}
		
	/**
	 * Put double to the given array.
	 */
	public final void setDouble(double n, byte[] a) {
		setLong(Double.doubleToLongBits(n), a, 0);
	}

	/**
	 * Put signed byte to new array.
	 */
	public final byte[] setByte(byte n) {
		byte[] array = new byte[1];
		array[0] = n;
		return array;
	}

	/**
	 * Put unsigned byte to new array.
	 */
	public final byte[] setUnsignedByte(int n) {
		byte[] array = new byte[1];
		array[0] = (byte) n;
		return array;
	}

	/**
	 * Put signed short to new array.
	 */
	public final byte[] setShort(short n) {
		byte[] a = new byte[2];
		setShort(n, a, 0);
		return a;
	}
		
	/**
	 * Put unsigned short to new array.
	 */
	public final byte[] setUnsignedShort(int n) {
		byte[] a = new byte[2];
		setUnsignedShort(n, a, 0);
		return a;
	}
		
	/**
	 * Put signed int to new array.
	 */
	public final byte[] setInt(int n) {
		byte[] a = new byte[4];
		setInt(n, a, 0);
		return a;
	}
		
	/**
	 * Put unsigned int to new array.
	 */
	public final byte[] setUnsignedInt(long n) {
		byte[] a = new byte[4];
		setUnsignedInt(n, a, 0);
		return a;
	}
		
	/**
	 * Put signed long to new array.
	 */
	public final byte[] setLong(long n) {
		byte[] a = new byte[8];
		setLong(n, a, 0);
		return a;
	}
		
	/**
	 * Unsigned long is not supported; always throws InternalError.
	 */
	public final byte[] setUnsignedLong(BigInteger n) {
		// The array is allocated but never returned, because setUnsignedLong always throws
		// InternalError.
		byte[] a = new byte[8];
		setUnsignedLong(n, a, 0);
		return a;
	}
		
	/**
	 * Put float to new array.
	 */
	public final byte[] setFloat(float n) {
		byte[] a = new byte[4];
		setFloat(n, a, 0);
		return a;
	}
		
	/**
	 * Put double to new array.
	 */
	public final byte[] setDouble(double n) {
		byte[] a = new byte[8];
		setDouble(n, a, 0);
		return a;
	}

}
