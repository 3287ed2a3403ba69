package com.dorratra.introscope.agent.environment;

import com.dorratra.util.WilyStringBuilder;

import java.lang.reflect.Array;

/**
 * An array of unsigned {@link java.lang.Byte Byte}s.
 * <p>
 * Much of the functionality that would have been nice in this class can't be done with the {@link java.lang.Byte Byte} primitive since <tt>Byte</tt> is signed. However, this class does provide the ability to AND with another <tt>Byte</tt> array. In particular,
 * {@link #UnsignedByteArray(String, int, int, int, String, boolean) UnsignedByteArray(String, int, int, int, String, boolean)} can be used to generate an <em>unsigned</em> mask to be anded with another address from which the
 * {@link #format(int, int, String, boolean, boolean) format} method can generate the address string.
 */
public class UnsignedByteArray {
	private final byte[] bytes;

	private static final FieldFormatter decimalFormatter = new FieldFormatter() {
		public String toString(int value) {
			return Integer.toString(value);
		}
	};

	private static final FieldFormatter hexFormatter = new FieldFormatter() {
		public String toString(int value) {
			return Integer.toHexString(value);
		}
	};

	/**
	 * Wraps the given bytes; <tt>null</tt> is treated as an empty array.
	 */
	public UnsignedByteArray(byte[] bytes) {
		// The array is wrapped, not copied. getBytes exposes this same array, so changes to it are
		// shared.
		this.bytes = (bytes == null ? new byte[0] : bytes);
	}

	/**
	 * Parses <tt>text</tt>, whose fields are delimited by <tt>separator</tt>, into an array of <tt>length</tt> bytes. The <tt>length</tt> must be evenly divisible by <tt>bytesPerField</tt>. Contiguous separators stand for one or more zero fields.
	 * 
	 * @throws NumberFormatException
	 *            if a field is not a valid number in the given radix.
	 * @throws IllegalArgumentException
	 *            if any of the arguments are invalid, a field is too wide or too large, or <tt>text</tt> has more fields than <tt>length</tt> will accommodate.
	 * @param text
	 *            The text to parse
	 * @param length
	 *            The number of bytes/elements in the array
	 * @param bytesPerField
	 *            The number of bytes that represent each field.
	 * @param maxFieldWidth
	 *            The maximum display width of each field as it is represented in <tt>text</tt>. If a field exceeds this width an exception will be thrown.
	 * @param separator
	 *            String that separates each field.
	 * @param isDecimal
	 *            <tt>true</tt> if the inputted fields are decimal, <tt>false</tt> if hex.
	 */
	public UnsignedByteArray(String text, int length, int bytesPerField, int maxFieldWidth, String separator, boolean isDecimal) throws IllegalArgumentException, NumberFormatException {
		if (length < 0 || bytesPerField < 0 || bytesPerField > 4 || maxFieldWidth < 1 || (length % bytesPerField) > 0 || text == null || separator == null || separator.length() < 1) {
			throw new IllegalArgumentException();
		}
		this.bytes = new byte[length];
		int maxFields = length / bytesPerField;
		// This is the largest value one field may hold. One byte gives -1 >>> 24 = 255; two bytes
		// give 65535.
		int maxValue = -1 >>> ((4 - bytesPerField) * 8);
		int byteStart = 0, fieldStart = 0, fieldEnd = 0, separatorLength = separator.length();
		boolean done = false;
		for (int nField = 0; nField < maxFields && !done; nField++) {
			fieldEnd = text.indexOf(separator, fieldStart);
			// An empty field after a separator means a doubled separator such as "::". An empty
			// first field falls to the else branch and parses as zero.
			if (nField > 0 && fieldEnd == fieldStart) {
				int sepStart = fieldStart + separator.length();
				int strlen = text.length();
				// A contiguous separator stands for one or more zero fields.
				// We must propagate this to the filled in target fields.
				int remainingSeparators = 0;
				// Count the separators after this one; each still opens one field to fill.
				for (int nextSepStart; sepStart < strlen && (nextSepStart = text.indexOf(separator, sepStart)) >= 0; sepStart = nextSepStart + separatorLength) {
					remainingSeparators++;
				}

				// Must save room for the other fields i.e. the length remaining - 1.
				int skippedFields = (maxFields - nField) - 1 - remainingSeparators;
				// A doubled separator must stand for at least one field.
				if (skippedFields < 1) {
					throw new IllegalArgumentException();
				}

				byteStart += (skippedFields * bytesPerField);
				fieldEnd = fieldStart;
			} else {
				// No separator remains, so this is the last field. Fewer fields than maxFields
				// leave trailing bytes zero, e.g. "10.1" into 4 bytes gives 10.1.0.0.
				done = (fieldEnd < 0);
				if (done) {
					fieldEnd = text.length();
				}
				String field = text.substring(fieldStart, fieldEnd);
				int fieldLength = field.length();
				if (fieldLength > maxFieldWidth) {
					throw new IllegalArgumentException();
				} else {
					// An empty field, as in the leading one of "::1", counts as zero.
					int fieldInt = (fieldLength == 0 ? 0 : Integer.parseInt(field, isDecimal ? 10 : 16));
					if (fieldInt > maxValue) {
						throw new IllegalArgumentException();
					}
					for (int i = 0; i < bytesPerField; i++) {
						// Extract one byte at a time--lowest order byte first
						// Store lowest order byte at the end of the array (i.e. network order)
						this.bytes[byteStart + (bytesPerField - i) - 1] = (byte) ((fieldInt >> (i * 8)) & 0xFF);
					}
					byteStart += bytesPerField;
				}
			}
			fieldStart = fieldEnd + separatorLength;
		}
		// Reaching maxFields with a separator still unread means the text holds too many fields.
		if (!done) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Creates an array of <tt>length</tt> bytes whose first <tt>nLeadingOnes</tt> bits are set, e.g. a subnet mask.
	 */
	public UnsignedByteArray(int length, int nLeadingOnes) throws IllegalArgumentException {
		if (length < 0 || nLeadingOnes < 0 || nLeadingOnes > length * 8) {
			throw new IllegalArgumentException();
		}
		this.bytes = new byte[length];
		int nAllLeadingOnesBytes = nLeadingOnes / 8;
		for (int i = 0; i < nAllLeadingOnesBytes; i++)
			this.bytes[i] = (byte) -1;
		int nRemainingLeadingOnes = nLeadingOnes % 8;
		if (nRemainingLeadingOnes > 0) {
			// For 20 leading ones in 4 bytes, there are 2 full bytes and -1 << 4 = 0xF0, i.e.
			// 255.255.240.0.
			this.bytes[nAllLeadingOnesBytes] = (byte) (-1 << (8 - nRemainingLeadingOnes));
		}
	}

	/**
	 * 
	 * @return The byte array.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public int length() {
		return this.bytes.length;
	}

	public UnsignedByteArray and(UnsignedByteArray other) {
		byte[] otherBytes = (other != null ? other.getBytes() : new byte[0]);
		// The result always has this array's length. Positions past the other array's end, or all
		// positions when other is null, stay zero.
		byte[] result = (byte[]) Array.newInstance(byte.class, this.bytes.length);

		int i = 0;
		int shortestLength = Math.min(this.bytes.length, otherBytes.length);
		for (; i < shortestLength; i++) {
			result[i] = (byte) (this.bytes[i] & otherBytes[i]);
		}
		return new UnsignedByteArray(result);
	}

	public boolean equals(Object other) {
		if (other == null || other.getClass() != this.getClass()) {
			return false;
		} else {
			byte[] otherBytes = ((UnsignedByteArray) other).getBytes();
			if (this.bytes.length != otherBytes.length) {
				return false;
			}
			for (int i = 0; i < this.bytes.length; i++) {
				if (this.bytes[i] != otherBytes[i]) {
					return false;
				}
			}
		}
		return true;
	}

	public int hashCode() {
		int result = 0;
		for (int i = 0; i < this.bytes.length; i++) {
			// The hash is computed from the contents, matching equals.
			result = (result * 31) ^ bytes[i];
		}
		return result;
	}

	/**
	 * Formats the bytes as fields of <tt>bytesPerField</tt> bytes each, zero-padded to <tt>minFieldOutputWidth</tt>.
	 * 
	 * @param separator
	 *            Something like ".", " ", ":", ""
	 */
	public String format(int bytesPerField, int minFieldOutputWidth, String separator, boolean formatAsDecimal, boolean toUpper) {
		FieldFormatter fieldFormatter = (formatAsDecimal ? decimalFormatter : hexFormatter);
		WilyStringBuilder sb = new WilyStringBuilder();
		String sep = "";
		// The length must be a multiple of bytesPerField, or bytes[i + j] runs past the end.
		for (int i = 0; i < this.bytes.length; i += bytesPerField) {
			int ipField = 0;
			for (int j = 0; j < bytesPerField; j++) {
				// Shifting before adding makes the first byte the most significant, mirroring the
				// parser's network order.
				ipField = ipField << 8;
				// Widening a signed byte sign-extends it.
				// Mask to get the unsigned value.
				int unsignedByte = bytes[i + j];
				// 0xC0 widens to -64; the mask restores 192.
				unsignedByte &= 0x000000FF;
				ipField += unsignedByte;
			}

			sb.append(sep);

			String fieldStr = fieldFormatter.toString(ipField);
			// With minFieldOutputWidth 2, "a" becomes "0a"; wider fields are never cut.
			int paddingWidth = Math.max(0, minFieldOutputWidth - fieldStr.length());
			for (int j = 0; j < paddingWidth; j++) {
				sb.append("0");
			}
			sb.append((!formatAsDecimal && toUpper ? fieldStr.toUpperCase() : fieldStr));
			sep = separator;
		}
		return sb.toString();

	}

	public String toString() {
		// For example, bytes 0x0A, 0xFF print as "0A FF".
		return format(1, 2, " ", false, true);
	}

	private static interface FieldFormatter {
		String toString(int value);
	}
}
