package org.quadevex.jxutil.io;

/**
 * Big endian data converter.
 * @see org.quadevex.jxutil.io
 * @see DataConverterLE
 */
public class DataConverterBE extends DataConverter {

  	DataConverterBE() {
	}
		
	/**
	 * Shared instance.
	 */
	public static final DataConverter instance = new DataConverterBE();

	/**
	 * Get signed short from the given array.
	 */
	public short getShort(byte[] a, int offset) {
		// The high byte stays signed so the result carries its sign; the low byte is masked.
		// Example: 80 01 gives -32767.
		return (short) ((a[offset] << 0x08) + (a[offset+1] & 0xFF));
	}
		
	/**
	 * Get signed int from the given array.
	 */
	public int getInt(byte[] a, int offset) {
		// Shifting the first byte by 24 puts its sign into bit 31; the others are masked so they
		// add only their own bits.
		return (a[offset] << 0x18) + ((a[offset+1] & 0xFF) << 0x10) + ((a[offset+2] & 0xFF) << 0x08) + (a[offset+3] & 0xFF);
	}
		
	/**
	 * Get signed long from the given array.
	 */
	public long getLong(byte[] a, int offset) {
		// The first byte is widened to long before shifting, since an int shift would take the
		// count modulo 32.
		return ((long) a[offset] << 0x38) + ((a[offset+1] & 0xFFL) << 0x30) + ((a[offset+2] & 0xFFL) << 0x28) + ((a[offset+3] & 0xFFL) << 0x20) +
			   ((a[offset+4] & 0xFFL) << 0x18) + ((a[offset+5] & 0xFFL) << 0x10) + ((a[offset+6] & 0xFFL) << 0x08) + (a[offset+7] & 0xFFL);
	}

	/**
	 * Put signed short to the given array.
	 */
	public void setShort(short n, byte[] a, int offset) {
		a[offset++] = (byte) ((n >> 0x08) & 0xFF);
		a[offset] = (byte) (n  & 0xFF);
	}
		
	/**
	 * Put signed int to the given array.
	 */
	public void setInt(int n, byte[] a, int offset) {
		// The (byte) cast keeps the low 8 bits, so sign fill from >> has no effect. Bytes are
		// written in order, so a too-short array receives its leading bytes before the exception.
		a[offset++] = (byte) (n >> 0x18);
		a[offset++] = (byte) (n >> 0x10);
		a[offset++] = (byte) (n >> 0x08);
		a[offset] = (byte) n;
	}
		
	/**
	 * Put signed long to the given array.
	 */
	public void setLong(long n, byte[] a, int offset) {
		a[offset++] = (byte) (n >> 0x38);
		a[offset++] = (byte) (n >> 0x30);
		a[offset++] = (byte) (n >> 0x28);
		a[offset++] = (byte) (n >> 0x20);
		a[offset++] = (byte) (n >> 0x18);
		a[offset++] = (byte) (n >> 0x10);
		a[offset++] = (byte) (n >> 0x08);
		a[offset] = (byte) n;
	}

}
