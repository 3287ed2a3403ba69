package org.quadevex.jxutil.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
 * FDOCA field data reader.
 */
public class FDOCAInputStream extends FilterInputStream {
    
	public FDOCAInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads a byte string or throws IOException on problems.
	 */
	public byte[] readByteString(int len) throws IOException {
		byte[] bstr = new byte[len];
		IOUtil.readFully(in, bstr);
		return bstr;
	}

	/**
	 * Reads a byte string prefixed by a 2-byte length or throws IOException on problems.
	 */
	public byte[] readByteStringM1(int div) throws IOException {
		// The 2-byte length is read as signed; a prefix of 0x8000 or more gives a negative size,
		// and new byte[] throws NegativeArraySizeException.
		byte[] bstr = new byte[readSignedBinaryInteger2()];
		IOUtil.readFully(in, bstr);
		return bstr;
	}

	/**
	 * Reads a short byte string or throws IOException on problems.
	 */
	public byte[] readShortByteStringM1(int div) throws IOException {
		// The length prefix is one unsigned byte, so at most 255 bytes follow.
		byte[] bstr = new byte[readUnsignedBinaryInteger1()];
		IOUtil.readFully(in, bstr);
		return bstr;
	}

	/**
	 * Reads a char byte string or throws IOException on problems.
	 */
	public String readCharString(int len) throws IOException {
		byte[] str = new byte[len];
		IOUtil.readFully(in, str);
		// Bytes are decoded with the platform default charset.
		return new String(str);
	}

	/**
	 * Reads a char string prefixed by a 2-byte length or throws IOException on problems.
	 */
	public String readCharStringM1(int div) throws IOException {
		byte[] bstr = new byte[readSignedBinaryInteger2()];
		IOUtil.readFully(in, bstr);
		return new String(bstr);
	}

	/**
	 * Reads unsigned byte or throws IOException on problems.
	 */
	public int readUnsignedBinaryInteger1() throws IOException {
		return readUnsignedByte();
	}

	/**
	 * Reads unsigned short or throws IOException on problems.
	 */
	public int readUnsignedBinaryInteger2() throws IOException {
		return (readUnsignedByte() <<  8) + readUnsignedByte();
	}

	/**
	 * Reads unsigned int or throws IOException on problems.
	 */
	public long readUnsignedBinaryInteger4() throws IOException {
		// The first byte is widened to long so a value of 0x80 or more there does not make the
		// result negative; the other shifts fit in int.
		return ((long) readUnsignedByte() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() <<  8) + readUnsignedByte();
	}

	/**
	 * Reads unsigned long or throws IOException on problems.
	 */
	public long readUnsignedBinaryInteger8() throws IOException {
		// The high word is read first. Values at or above 2^63 come back negative, as the same
		// 64-bit pattern.
		return (readUnsignedBinaryInteger4() << 32) + readUnsignedBinaryInteger4();
	}

	/**
	 * Reads signed byte or throws IOException on problems.
	 */
	public byte readSignedBinaryInteger1() throws IOException {
		return (byte) readUnsignedByte();
	}

	/**
	 * Reads signed short or throws IOException on problems.
	 */
	public short readSignedBinaryInteger2() throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		if ((b0 | b1) < 0) {
			throw new EOFException();
		}
		return (short) ((b0 <<  8) + b1);
	}

	/**
	 * Reads signed int or throws IOException on problems.
	 */
	public int readSignedBinaryInteger4() throws IOException {
		// Shifting the first byte into bit 31 gives the sign with no extra step.
		return (readUnsignedByte() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() <<  8) + readUnsignedByte();
	}

	/**
	 * Reads signed long or throws IOException on problems.
	 */
	public long readSignedBinaryInteger8() throws IOException {
		// The low word is masked so its sign bit does not subtract from the high word.
		return ((long) readSignedBinaryInteger4() << 32) + (readSignedBinaryInteger4() & 0xFFFFFFFFL);
	}

	//pc:byte order is reversed

	/**
	 * Reads signed byte or throws IOException on problems.
	 */
	public byte readSignedBinaryIntegerPC1() throws IOException {
		return (byte) readUnsignedByte();
	}

	/**
	 * Reads signed short or throws IOException on problems.
	 */
	public short readSignedBinaryIntegerPC2() throws IOException {
		// The low byte comes first in the stream, so it is read into a local; reading both in one
		// expression would take the high byte first.
		int b0 = readUnsignedByte();
		return (short) ((readUnsignedByte() <<  8) + b0);
	}

	/**
	 * Reads signed int or throws IOException on problems.
	 */
	public int readSignedBinaryIntegerPC4() throws IOException {
		int b0 = readUnsignedByte();
		int b1 = readUnsignedByte();
		int b2 = readUnsignedByte();
		return (readUnsignedByte() << 24) + (b2 << 16) + (b1 <<  8) + b0;
	}

	/**
	 * Reads signed long or throws IOException on problems.
	 */
	public long readSignedBinaryIntegerPC8() throws IOException {
		// The low word comes first in the stream and is masked so its sign bit does not reach the
		// high word.
		long b0 = readSignedBinaryIntegerPC4() & 0xFFFFFFFFL;
		return ((long) readSignedBinaryIntegerPC4() << 32) + b0;
	}

	/**
	 * Reads one byte as 0 to 255, or throws EOFException at the end of the stream.
	 */
	private int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	/**
	 * Reads packed signed decimal or throws IOException on problems.
	 */
	public BigDecimal readDecimalFixedPointM0(int len, int dec) throws IOException {
		// Two nibbles per byte, so len 5 needs 3 bytes.
		len = len / 2 + 1;
		// Slot 0 is kept for the sign character, set after all nibbles are read.
		char[] array = new char[1 + len * 2];
		int i = 1;
		int x;
		while (len > 0) {
			x = in.read();
			array[i++] = (char) ('0' + (x >> 4));
			array[i++] = (char) ('0' + (0x0F & x));
			--len;
		}
		--i;
		// the last nibble is the sign: 0xF ('?') and even values are positive
		array[0] = ('?' == array[i] || 1 != (1 & array[i])) ? '+' : '-';
		// The trailing sign nibble is dropped. Example: len 5, dec 2, bytes 12 34 5C give
		// "+12345", moved to 123.45.
		return new BigDecimal(new String(array, 0, array.length - 1)).movePointLeft(dec);
	}
    
 
 
}
