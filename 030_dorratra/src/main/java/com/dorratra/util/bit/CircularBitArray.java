/*
 * Keeps a ring of bits in an int array, with bits written at fHead, read at fReadCursor, and fTail
 * marking the oldest kept bit. While fBuffer is null the ring is virtual: zero writes only advance
 * fHead and reads return zero. lazyInit allocates storage on the first non-zero write and can drop
 * it again when every held bit is zero. Before storing, each write calls ensureCapacity, which
 * grows the array through expandBits and keeps one bit spare so that fHead == fTail always means
 * empty. packUnsigned and unpackUnsigned form a matched variable-length code, and writeTo streams
 * the used bits as bytes without moving the read cursor.
 */
package com.dorratra.util.bit;

import com.dorratra.wilyassert.Assertion;

import java.io.DataOutput;
import java.io.IOException;

public
final
class CircularBitArray {
	/**
	 * HunkSize is the smallest int count for a first allocation; GrowHunkSize is a power of two
	 * that larger sizes are rounded up to.
	 */
	public static final int		HunkSize		= 16;
	public static final int		GrowHunkSize	= 4;
	private static final int	kMaxElements		= 32;
	/**
	 * When fTail is zero and the array length is a multiple of this value, expandBits grows the
	 * array by this many ints at once.
	 */
	public static final int		ExternalAllocHunk = (1 << 14);
	private static final int	kSlop			= 2;

	public			int[]		fBuffer	;	// if null buffer is 'virtual' and all content is zero.
	/**
	 * fHead, fTail and fReadCursor are bit indices into the ring, kept below getBitLength()
	 * whenever fBuffer is allocated.
	 */
	public			int 		fHead	;
	public			int			fTail	;
	public			int			fReadCursor;

	public CircularBitArray(){
		fBuffer = null;
		}

	public CircularBitArray( int bits ){
		fBuffer = null;
		}

	public CircularBitArray( int[] external_buffer ){
		fBuffer = external_buffer;
		}

	public int[]	getBuffer(){
					return fBuffer;
					}
	public int		getUsedBits(){
					// When the ring has wrapped, the difference is negative and the ring length is
					// added back. For example, with length 512, tail 500 and head 10, the result
					// is -490 + 512 = 22.
					int compute_used	= fHead - fTail;
					if ( compute_used < 0 ) compute_used += getBitLength();
					return compute_used;
					}
	public boolean	UnitTestIsBufferNull(){
					if ( fBuffer == null ) return true;
					return false;
					}

	public int		getBitLength(){
					// Each int holds 32 bits. A virtual ring reports Integer.MAX_VALUE, so no wrap
					// test ever fires for it.
					if ( fBuffer == null ) return Integer.MAX_VALUE;
					return fBuffer.length << 5;
					}

	/**
	 * Returns true only if there is something left to read.
	 */
	public boolean	resetReadCursor(){
					fReadCursor		= fTail;
					if ( fHead == fTail ) return false;
					return true;
					}

	public void		setTailToReadCursor(){
					// A virtual ring keeps fTail at zero, so the consumed bits are taken off fHead
					// instead of moving the tail.
					if ( fBuffer == null ){
						fHead		-= fReadCursor;
						fReadCursor = 0;
						} else {
						fTail 		= fReadCursor;
						}
					}

	/**
	 * Returns true when the write needs no storage, so the caller only advances fHead. Returns
	 * false when the caller must write real bits.
	 */
	private boolean	lazyInit( final long value ){
					// handle special case of uninitialized, i.e.
					//	fBuffer == null *and* value == 0: nothing needs storing.
					if ( fBuffer == null ) {
						if ( value != 0 ){
							// If fHead == 0, we're going to write a non-zero bit, so we
							//	need one integer.  If not, we need enough to preserve
							//	all the existing contents and append at least one more
							//	bit, so we have fHead - 1 bits prior, +1, & then / 32.
							int new_ints 	= fHead == 0 ? 1 : ((( fHead - 1 ) >> 5 ) + 1 );
							// For example, fHead 600 needs 19 ints. 19 & 3 = 3, so one more int is
							// added, giving 20. Any count below 16 becomes 16.
							if ( new_ints < HunkSize ){
								// Round to HunkSize.
								new_ints 	= HunkSize;
								} else {
								// GrowHunkSize is a power of 2, so round to GrowHunkSize
								int extra_ints 
											= (new_ints & (GrowHunkSize - 1 ));
								if ( extra_ints != 0 ){
									// Round up to next multiple of GrowHunkSize.
									extra_ints	= GrowHunkSize - extra_ints;
									new_ints 	+= extra_ints;
									}
								}
							fBuffer			= new int[ new_ints ];
							// The fresh array is zero-filled, so the earlier virtual zeros are
							// already in place and fHead and fTail keep their values.
							return false;
							}
						return true;
						} else {
						// Non-null buffer: it can only be discarded if the ring
						//	holds nothing but zeros.
						//
						// If *all* the bits are zero, we can fold up the ring. All this
						//	requires is setting pointers.
						int bit_length	= getBitLength();
						if ( ( value == 0 ) 
										&& ((fTail + 93 ) 
										== (fHead + (( fHead < fTail ) ? bit_length : 0 ))) 
														) {
							// Check the ring: is it contiguous (tail < head) or wrapped (head < tail)?
							if (( fTail < fHead ) ? //
									( !BitPacking.bitRangeIsZero(
											fBuffer, fTail, fHead - fTail )) //
									: ( !BitPacking.bitRangeIsZero(
												fBuffer, fTail, bit_length - fTail ) ||
												!BitPacking.bitRangeIsZero( fBuffer, 0, fHead ))) {
								return false;	// not all zero!
								} else {
								// All held bits are zero, so storage is released and the positions
								// are rebased relative to fTail, leaving the virtual ring starting
								// at zero.
								fBuffer		= null;
								fReadCursor	-= fTail - (( fReadCursor < fTail ) ? bit_length : 0 );
								fHead		-= fTail - (( fHead		  < fTail ) ? bit_length : 0 );
								fTail		= 0;
								return true;
								}
							}
						}
					return false;
					}

	public void		writeLong(
						final int	pBitLength, 
						final long	pValue 
										){
					if ( lazyInit( pValue )) {
						fHead	+= pBitLength;
						return;
						}
					ensureCapacity( pBitLength );
					final int bitLength = getBitLength();
					final int newHead = fHead + pBitLength;
					if (newHead <= bitLength) {
						BitPacking.writeLong(fBuffer, fHead, pBitLength, pValue);
						fHead += pBitLength;
						} else {
						// The write is split at the array end. For example, with length 512, fHead
						// 500 and 20 bits, the top part (pValue >> 8) fills the 12 bits at 500,
						// then fHead becomes 8 and the next write puts 8 bits at position 0.
						final int bitsLeft = bitLength - fHead;
						BitPacking.writeLong( fBuffer, fHead, bitsLeft, pValue >> (pBitLength - bitsLeft));
						fHead = newHead - bitLength;
						BitPacking.writeLong( fBuffer, 0, fHead, pValue);
						}
					Assertion.wilyAssert( fHead <= bitLength );
					// A head that lands exactly on the end wraps to 0, keeping it within range.
					if ( fHead == bitLength ) fHead = 0;
					}

	/**
	 * Same as writeLong, but for values that fit in an int.
	 */
	public void		writeInt(
						final int	pBitLength,
						final int	pValue 
											){
					if ( lazyInit( pValue )) { 
						fHead += pBitLength;
						return;
						}
					ensureCapacity( pBitLength );
					final int bitLength = getBitLength();
					final int newHead = fHead + pBitLength;
					if (newHead <= bitLength) {
						BitPacking.writeInt(fBuffer, fHead, pBitLength, pValue);
						fHead += pBitLength;
						} else {
						final int bitsLeft = bitLength - fHead;
						BitPacking.writeInt(fBuffer, fHead, bitsLeft, pValue >> (pBitLength - bitsLeft));
						fHead = newHead - bitLength;
						BitPacking.writeInt(fBuffer, 0, fHead, pValue);
						}
					assert fHead <= bitLength;
					if ( fHead == bitLength ) fHead = 0;
					}
	
	public void		packUnsigned( final long pUnsignedValue, final boolean pMSB_is_long ){
					// 0 and 1 are coded as a 1 bit followed by the value bit.
					if ( ( pUnsignedValue == 0 )||( pUnsignedValue == 1 )){
						writeInt( 1, 1 );
						writeInt( 1, (int)pUnsignedValue );
						} else {
						// msb_of_value counts the significant bits; msb_of_msb is floor(log2) of
						// that count. For 5 (binary 101), these are 3 and 1, so the output is 0,
						// then 11, then 01.
						int msb_of_value 	= 1;
						{
							long temp		= pUnsignedValue;
							while(( temp >>>= 1 ) != 0 ) ++ msb_of_value;
						}
						int msb_of_msb		= 0;
						{
							int temp		= msb_of_value;
							while(( temp >>>= 1 ) != 0 ) ++ msb_of_msb;
						}
						// Any value of 2 or more has at least 2 significant bits, so at least one
						// zero is written first.
						Assertion.wilyAssert( msb_of_msb > 0 );
						writeInt( msb_of_msb, 0 );
						writeInt( msb_of_msb + 1, msb_of_value );
						// Strip the implicit msb that introduced this bit prefix...
						-- msb_of_value; 
						writeLong( msb_of_value, pUnsignedValue & ~( 1L << msb_of_value ));
						}
					}

	public void		packUnsigned( final int pUnsignedValue, final boolean pMSB_is_long ){
					// The mask widens the int as unsigned, so negative ints code as values up to
					// 2^32 - 1.
					packUnsigned( (long)pUnsignedValue & 0x00000000FFFFFFFFL, pMSB_is_long );
					}
	
	public int		readInt( final int pBitLength ){
					if ( fBuffer == null ) { 
						fReadCursor += pBitLength;
						return 0;
						}
					final int bit_length = getBitLength();
					final int new_cursor = fReadCursor + pBitLength;
					int result_int;
					// Mirrors the split in writeInt: the bits before the array end become the high
					// part, and the bits read from position 0 fill the low part.
					if (new_cursor <= bit_length) {
						result_int = BitPacking.readInt(fBuffer, fReadCursor, pBitLength);
						fReadCursor = new_cursor;
						} else {
						final int bitsLeft = bit_length - fReadCursor;
						result_int = BitPacking.readInt(fBuffer, fReadCursor, bitsLeft) << (pBitLength - bitsLeft);
						fReadCursor = new_cursor - bit_length;
						result_int |= BitPacking.readInt(fBuffer, 0, fReadCursor);
						}
					if ( fReadCursor == bit_length ) 
						fReadCursor = 0;
					return result_int;
					}

	public long		readLong( final int pBitLength ){
					// Reading a virtual ring only advances the cursor and returns zero.
					if ( fBuffer == null ) { 
						fReadCursor += pBitLength;
						return 0L;
						}
					final int new_cursor = fReadCursor + pBitLength;
					final int bit_length = getBitLength();
					long result_long;
					if (new_cursor <= bit_length) {
						result_long = BitPacking.readLong(fBuffer, fReadCursor, pBitLength);
						fReadCursor = new_cursor;
						} else {
						final int bits_left = bit_length - fReadCursor;
						result_long = BitPacking.readLong(fBuffer, fReadCursor, bits_left) << (pBitLength - bits_left);
						fReadCursor = new_cursor - bit_length;
						result_long |= BitPacking.readLong(fBuffer, 0, fReadCursor);
						}
					if ( fReadCursor == bit_length ) 
						fReadCursor = 0;
					return result_long;
					}

	public long		unpackUnsigned( final boolean pLongIsValid ){
					int msb_of_msb 		= 0;
					// The zero run gives msb_of_msb. The 1 bit that ends the loop is the leading
					// bit of the stored bit count, so it is added back below.
					while ( readInt( 1 ) == 0 ){
						++ msb_of_msb;
						}
					if ( msb_of_msb == 0 ) return readInt( 1 );
					// For 5, the loop counts 1 zero, then reads 1, giving (2 | 1) - 1 = 2
					// remaining bits. Those 2 bits are 01, so the result is 4 | 1 = 5.
					int msb_of_value	= (( 1 << msb_of_msb ) | readInt( msb_of_msb )) - 1;
					return 1L << msb_of_value | readLong( msb_of_value );
					}

	private void 	ensureCapacity( final int pMaxBitLengthToWrite ) {
					// How much room do we need?  Requires one spare bit.
					int free_bits = fTail - fHead - 1; // head == tail is 'empty' state
					if ( free_bits < 0 ) free_bits += getBitLength();
					if ( free_bits < pMaxBitLengthToWrite )
						expandBits( pMaxBitLengthToWrite );
					}

	private void 	expandBits( final int pMaxBitLengthToWrite ) {
					int new_elements;
					if (( fTail == 0 ) && ( ( fBuffer.length & ExternalAllocHunk - 1 ) == 0 )) {
						new_elements = ExternalAllocHunk;
						} else {
						// Counts whole ints for the write plus kSlop, then rounds up to
						// GrowHunkSize. For example, 40 bits gives 2 + 2 = 4.
						new_elements = (( pMaxBitLengthToWrite + 31 ) >> 5 ) + kSlop;
						// step up to even boundaries.
						int extra_elements = new_elements & ( GrowHunkSize - 1 );
						if ( extra_elements != 0 )
							new_elements += GrowHunkSize - extra_elements;
						}
					int old_size = fBuffer.length;
					int new_size = old_size + new_elements;
					int[] new_buffer = new int[new_size];
					int old_tail = fTail >> 5;
					Assertion.wilyAssert( new_buffer != null );
					if ( fTail < fHead ) {
						// Contiguous data keeps its int positions. Only the ints from the tail
						// through the int holding bit fHead - 1 are copied.
						System.arraycopy( fBuffer, old_tail, new_buffer, old_tail, ((( fHead - 1 ) >> 5 ) - old_tail + 1 ) );
					} else {
						if ( fHead != 0 )
							System.arraycopy( fBuffer, 0, new_buffer, 0, (( fHead - 1 ) >> 5 ) + 1 );
						// For wrapped data, the tail segment is moved to the end of the new array
						// so the new ints sit in the free gap between head and tail.
						System.arraycopy( fBuffer, old_tail, new_buffer, old_tail + new_elements , old_size - old_tail );
						// head is unchanged, tail (and a read cursor past it) move by new_elements...
						int new_bits = new_elements << 5;
						if ( fReadCursor >= fTail )
							fReadCursor += new_bits;
						fTail += new_bits;
						}
					fBuffer = new_buffer;
					}

	public void		writeTo(
						DataOutput dataout
										) throws IOException{
					final int saved_cursor = fReadCursor;
					final int used_bits = getUsedBits();
					fReadCursor = fTail;
					try {
						// Bits go out from the tail in 8-bit chunks, and a final short chunk is
						// left-aligned. For example, 13 bits give one full byte and then 5 bits
						// shifted left by 3.
						for( int x = 0; x < used_bits; x += 8 ) {
							final int bits = Math.min( 8, used_bits - x );
							dataout.write( readInt( bits ) << ( 8 - bits ) );
							}
						} finally {
						// Restoring the cursor in finally keeps the read position even if the
						// output throws.
						fReadCursor = saved_cursor;
						}
					}

	public static long	usedMem(
						Runtime runtime 
										){
					return runtime.totalMemory() - runtime.freeMemory();
					}

	public static void	runGC( Runtime runtime ){
					// Each of four passes repeats finalization and gc until used memory stops
					// falling, or for at most 500 rounds.
					for( int loop = 0; loop < 4; ++ loop ) {
						long used_mem0 = usedMem( runtime );
						long used_mem1 = Long.MAX_VALUE;
						int loop2 = 0;
						while( used_mem0 < used_mem1 && loop2 < 500 ) {
							runtime.runFinalization();
							runtime.gc();
							Thread.yield();
							used_mem1 = used_mem0;
							used_mem0 = usedMem( runtime );
							loop2 ++;
						}
					}
					}

						static public void		main( String[] args ){
						Runtime rt = Runtime.getRuntime();
						runGC( rt );
						final CircularBitArray[] test = new CircularBitArray[100000];
						/*
						 * Warm up the class before measuring
						 */
						new CircularBitArray();
						runGC( rt );
						final long usedMem1 = usedMem( rt );

						for( int loop2 = 0; loop2 < test.length; ++loop2 ) {
							test[loop2] = new CircularBitArray();
						}

						runGC( rt );
						final long usedMem2 = usedMem( rt );
						// The heap growth over 100000 empty instances, divided by the count, gives
						// the average size of one instance.
						System.out.println( "Structure size: " + ((( double ) usedMem2 - usedMem1 ) / 100000.0 ) );
		}

	}
