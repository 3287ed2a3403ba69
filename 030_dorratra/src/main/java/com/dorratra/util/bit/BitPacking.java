package com.dorratra.util.bit;

/**
 * Reads and writes bit fields in an int[] bit buffer. Bit i of the buffer is bit (31 - i % 32) of
 * element i / 32, so the buffer reads left to right; a field keeps its most significant bit first.
 */
public
final
class BitPacking {

	private BitPacking(){
		}

	/**
	 * The pBitLength (0..32) bits starting at pBitIndex, as the low bits of an int.
	 */
	public static int		readInt( int[] pBuffer, int pBitIndex, int pBitLength ){
							return (int) readLong( pBuffer, pBitIndex, pBitLength );
							}

	/**
	 * The pBitLength (0..64) bits starting at pBitIndex, as the low bits of a long.
	 */
	public static long		readLong( int[] pBuffer, int pBitIndex, int pBitLength ){
							long value = 0;
							int index = pBitIndex;
							int left = pBitLength;
							while ( left > 0 ){
								int offset = index & 31;
								int take = Math.min( left, 32 - offset );
								long word = pBuffer[index >>> 5] & 0xFFFFFFFFL;
								long bits = ( word >>> ( 32 - offset - take )) & (( 1L << take ) - 1 );
								value = ( value << take ) | bits;
								index += take;
								left -= take;
								}
							return value;
							}

	/**
	 * The pBitLength (0..32) bits starting at pBitIndex of a byte[] bit buffer (bit i is bit
	 * (7 - i % 8) of byte i / 8), as the low bits of an int.
	 */
	public static int		readInt( byte[] pBuffer, int pBitIndex, int pBitLength ){
							return (int) readLong( pBuffer, pBitIndex, pBitLength );
							}

	/**
	 * The pBitLength (0..64) bits starting at pBitIndex of a byte[] bit buffer, as the low bits
	 * of a long.
	 */
	public static long		readLong( byte[] pBuffer, int pBitIndex, int pBitLength ){
							long value = 0;
							int index = pBitIndex;
							int left = pBitLength;
							while ( left > 0 ){
								int offset = index & 7;
								int take = Math.min( left, 8 - offset );
								int bits = (( pBuffer[index >>> 3] & 0xFF ) >>> ( 8 - offset - take )) & (( 1 << take ) - 1 );
								value = ( value << take ) | bits;
								index += take;
								left -= take;
								}
							return value;
							}

	/**
	 * Writes the low pBitLength (0..32) bits of pValue at pBitIndex.
	 */
	public static void		writeInt( int[] pBuffer, int pBitIndex, int pBitLength, int pValue ){
							writeLong( pBuffer, pBitIndex, pBitLength, pValue );
							}

	/**
	 * Writes the low pBitLength (0..64) bits of pValue at pBitIndex.
	 */
	public static void		writeLong( int[] pBuffer, int pBitIndex, int pBitLength, long pValue ){
							int index = pBitIndex + pBitLength;
							int left = pBitLength;
							long value = pValue;
							while ( left > 0 ){
								int offset = ( index - 1 ) & 31;
								int put = Math.min( left, offset + 1 );
								int shift = 31 - offset;
								int mask = (int) ((( 1L << put ) - 1 ) << shift );
								int word = pBuffer[( index - 1 ) >>> 5];
								pBuffer[( index - 1 ) >>> 5] = ( word & ~mask ) | ((int) ( value << shift ) & mask );
								value >>>= put;
								index -= put;
								left -= put;
								}
							}

	/**
	 * Whether the pBitLength bits starting at pBitIndex are all zero.
	 */
	public static boolean	bitRangeIsZero( int[] pBuffer, int pBitIndex, int pBitLength ){
							int index = pBitIndex;
							int end = pBitIndex + pBitLength;
							while ( index < end ){
								int take = Math.min( end - index, 64 );
								if ( readLong( pBuffer, index, take ) != 0 ) return false;
								index += take;
								}
							return true;
							}
	}
