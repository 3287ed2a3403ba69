package org.quadevex.jxutil.io;

/**
 * Little endian data converter.
 * @see org.quadevex.jxutil.io
 * @see DataConverterBE
 */
public class DataConverterLE extends DataConverter {

  	DataConverterLE() {
	}
		
	/**
	 * Shared instance.
	 */
	public static final DataConverter instance = new DataConverterLE();

	/**
	 * Get signed short from the given array.
	 */
	public short getShort(byte[] a, int offset) {
		// Here the second byte is the high one and stays signed; the first is masked. Example: 01
		// 80 gives -32767.
		return (short) ((a[offset+1] << 0x08) + (a[offset] & 0xFF));
	}
		
	/**
	 * Get signed int from the given array.
	 */
	public int getInt(byte[] a, int offset) {
		// Only the last byte is unmasked; shifting it by 24 supplies the sign. Example: 01 00 00
		// 00 gives 1.
		return (a[offset] & 0xFF) + ((a[offset+1] & 0xFF) << 0x08) + ((a[offset+2] & 0xFF) << 0x10) + (a[offset+3] << 0x18);
	}
		
	/**
	 * Get signed long from the given array.
	 */
	public long getLong(byte[] a, int offset) {
		// Every byte is masked; the last, shifted by 56, still lands in the sign bit. Example:
		// seven 00 bytes then 80 give Long.MIN_VALUE.
		return (a[offset] & 0xFFL) + ((a[offset+1] & 0xFFL) << 0x08) + ((a[offset+2] & 0xFFL) << 0x10) + ((a[offset+3] & 0xFFL) << 0x18) +
		       ((a[offset+4] & 0xFFL) << 0x20) + ((a[offset+5] & 0xFFL) << 0x28) + ((a[offset+6] & 0xFFL) << 0x30) + ((a[offset+7] & 0xFFL) << 0x38);
	}

	/**
	 * Put signed short to the given array.
	 */
	public void setShort(short n, byte[] a, int offset) {
		// Least significant byte first, at the lowest index.
		a[offset++] = (byte) (n & 0xFF);
		a[offset] = (byte) ((n >> 0x08) & 0xFF);
	}
		
	/**
	 * Put signed int to the given array.
	 */
	public void setInt(int n, byte[] a, int offset) {
		a[offset++] = (byte) n;
		a[offset++] = (byte) (n >> 0x08);
		a[offset++] = (byte) (n >> 0x10);
		a[offset] = (byte) (n >> 0x18);
	}
		
	/**
	 * Put signed long to the given array.
	 */
	public void setLong(long n, byte[] a, int offset) {
		a[offset++] = (byte) n;
		a[offset++] = (byte) (n >> 0x08);
		a[offset++] = (byte) (n >> 0x10);
		a[offset++] = (byte) (n >> 0x18);
		a[offset++] = (byte) (n >> 0x20);
		a[offset++] = (byte) (n >> 0x28);
		a[offset++] = (byte) (n >> 0x30);
		a[offset] = (byte) (n >> 0x38);
	}

}
