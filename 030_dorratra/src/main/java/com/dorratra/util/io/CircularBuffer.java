package com.dorratra.util.io;

import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Maintains a fixed sized buffer to read data in. Client's of this buffer must kick off the read from a stream and then ask for an InputStream to read from this buffer. The client must call prepare, followed by a 'read
 * from stream', followed by a call to compact, in a synchronized code block on this buffer.
 * 
 */
public class CircularBuffer
{
	
	/**
	 * The one stream instance is shared by every drain cycle; prepare resets its counters before
	 * each drain.
	 */
	private final CircularBufferInputStream fInputStream = new CircularBufferInputStream();
	private final int fMinBufferSize;
	
	private int fBufferSize;
	private int fRollingMaxNumBytesRead;
	private int fRollingTotalNumBytesRead;
	private int fSampleCycleCount;
	private byte[] fBuffer;
	private byte[] fTmpBuffer;
	private int fCurrentReadIndex;
	private int fCurrentWriteIndex;
	private int fStartWriteIndex;
	private int fNumBytesRead;
	

	/**
	 * minBufferSize is the starting capacity, and no resize in compact goes below it.
	 */
	public CircularBuffer(
		int minBufferSize
		)
	{
		this.fMinBufferSize = minBufferSize;
		this.fBufferSize = minBufferSize;
		this.fBuffer = new byte[this.fBufferSize];
	}

	
	public InputStream getInputStream()
	{
		return fInputStream;
	}
	
	
	/**
	 * Fills buffer with data from given input stream. Any data that cannot fit in the buffer will be store in a temporary buffer.
	 */
	public synchronized void fillFromStream(
			InputStream source)
		throws IOException
	{
		int numBytesToRead = source.available();
		int currBufferSize = fBuffer.length;

		// Assume source.available() is in the range of [0, Integer.MAX_VALUE]
		//     See JAVADOC for InputStream.available() for why.
        int numBytesRead = 0;
        
        // Are we filling the tmp buffer or not?
        if( fCurrentReadIndex >= 0 )
        {
	        // Cache these attributes, they are used in a loop	        
			boolean isCircularBufferFullFromOverflow = isCircularBufferFullFromOverflow(currBufferSize);
	        // These locals are copies. fNumBytesRead is only updated after the loop, so
	        // numBytesRead plus numBytesPreviouslyRead is the total number of bytes now held.
	        int currWriteIndex = fCurrentWriteIndex;
	        int numBytesPreviouslyRead = fNumBytesRead;
	        
			while( numBytesRead < numBytesToRead )
			{
				// Make sure we're not trying to write more than we can. 
				if( numBytesRead+numBytesPreviouslyRead != currBufferSize
					&& ! isCircularBufferFullFromOverflow )
				{
					// Check for very first read, fBuffer is empty or wrap around has occurred. 
					if( fCurrentReadIndex < currBufferSize )
					{
						// Check  for first read when the read index has not passed the write index.
						// This can only occur when more bytes are read than were processed.
						if( currWriteIndex <= fCurrentReadIndex )
						{	
							// Fill bytes to end of buffer since read index is at a lower index than write index.
							int lenToRead = Math.min(
								currBufferSize-fCurrentReadIndex,
								numBytesToRead-numBytesRead
								);
							int len = source
								.read(
									fBuffer, 
									fCurrentReadIndex, 
									lenToRead
									);
							fCurrentReadIndex += len;
							numBytesRead += len;
						}
						else
						{
							// Fill bytes up to the write index since read index is at a higher index than write index.
							int lenToRead = Math.min(
								currWriteIndex - fCurrentReadIndex,
								numBytesToRead-numBytesRead
								);
							int len = source.read(
								fBuffer, 
								fCurrentReadIndex, 
								lenToRead
								);
							fCurrentReadIndex += len;
							numBytesRead += len;
						}
					}
					else
					{
						// Need to wrap around to beginning of buffer, need to fill up to the write index.
						// Either the read index maxed out or the number of bytes that can be read has been reached.
						int lenToRead = Math.min(
							currWriteIndex,
							numBytesToRead-numBytesRead
							);
						int len = source.read(
							fBuffer, 
							0,
							lenToRead 
							);
						// After wrapping, the next fill position is just past the bytes written at
						// offset 0. For example, 4 bytes read here leaves the read index at 4.
						fCurrentReadIndex = len;
						numBytesRead += len;
					}
				}
				else
				{
					// buffer is filled, so store remaining read into tmp buffer.
					int tmpBufferSize = numBytesToRead - numBytesRead;
					// The tmp array is sized to exactly the bytes still reported as available.
					fTmpBuffer = new byte[tmpBufferSize];
					numBytesRead += source.read(fTmpBuffer);
					
					// store tmp buffer size as a negative index since read index is now to the tmp buffer offset
					fCurrentReadIndex = -tmpBufferSize;
				}
			}
        }
        else
        {
        	// we're filling the tmp buffer since there's more data then can be drained in one pass...
        	// create larger tmp buffer
			byte[] newTmpBuffer = new byte[fTmpBuffer.length+numBytesToRead];
			
			// copy over old to the new tmp buffer
			int oldTmpBufferSize = fTmpBuffer.length;
			// Bytes already in the tmp buffer stay at the front, and new bytes are appended after
			// them.
			System.arraycopy(fTmpBuffer, 0, newTmpBuffer, 0, oldTmpBufferSize);
			
			// always store batch-size data in tmp buffer
			numBytesRead = source.read(newTmpBuffer, oldTmpBufferSize, newTmpBuffer.length-oldTmpBufferSize);
			fTmpBuffer = newTmpBuffer;
			// The tmp buffer is always filled end to end. For example, 100 old bytes plus 50 new
			// bytes gives a read index of -150.
			fCurrentReadIndex = -fTmpBuffer.length;
        }
		// accumulate the number of bytes read
		fNumBytesRead += numBytesRead;
	}

	
	/**
	 * Call this method before reading from the client's stream, and the buffer's stream before draining over stream.
	 */
	public synchronized void prepare(
		int overflow
		)
	{
		// compact uses this snapshot to tell which part of the ring this drain has already
		// consumed.
		this.fStartWriteIndex = fCurrentWriteIndex;
		// The stream will hand out fNumBytesRead minus overflow bytes. The held-back bytes stay in
		// place for compact to move.
		this.fInputStream.update(
			overflow
			);
	}
	
	
	/**
	 * Call this method after filling the buffer and draining it over the stream. Moves any bytes that were not
	 * drained (overflow) to the start of the buffer, merges the tmp buffer into it and resizes the buffer
	 * based on the rolling number of bytes read.
	 */
	public synchronized void compact(
		)
	{
		// This is the write index as it was when prepare ran, before the drain moved it.
		int startWriteIndex = fStartWriteIndex;
		int currBufferSize =  this.fBuffer.length;
		int numOverflowBytes = 0;
		
		// First condition, write and read indexes are both in the circular buffer.
		//
		if( fCurrentReadIndex >= 0
			&& fCurrentWriteIndex >= 0 )
		{
			// Condition 1a. 
			if( fCurrentReadIndex >= fCurrentWriteIndex )
			{
				// Overflow is everything between the write index and the read index.
				numOverflowBytes = fCurrentReadIndex - fCurrentWriteIndex;
			}
			else
			{
				// Read index has wrapped around; overflow runs from write index to end of buffer plus up to read index.
				numOverflowBytes = currBufferSize - fCurrentWriteIndex + fCurrentReadIndex;
			}
			
			// No tmp buffer is expected while the read index is in the circular buffer.
			Assertion.wilyAssert(
				fTmpBuffer == null,
				"There should be no tmp buffer."
				);

			// Condition 1a resize. Resize the buffer above a minimum size if we have space to resize it down below a threshold of the buffer capacity and it has not been resized for quite some time.
			if( // current sample cycle is up
				fSampleCycleCount == 0
				// & no data is left over
				&& numOverflowBytes == 0
				// & if our min buffer size does not contain more information than the max read size
				&& fRollingMaxNumBytesRead > fMinBufferSize
				// & if the data we read out uses less than 75% of the buffer size
				&& ( 0.75 * currBufferSize) > fRollingMaxNumBytesRead )
			{
				// Reducing buffer size to the rolling max number of bytes read.
				this.fBuffer = new byte[fRollingMaxNumBytesRead];
				// Resetting both indexes discards the old contents. That is only valid because
				// numOverflowBytes is 0 here. For example, with a 1000-byte buffer and a rolling
				// max of 700 (above the minimum), 700 < 750, so the buffer shrinks to 700.
				fCurrentWriteIndex = 0;
				fCurrentReadIndex = 0;
			}
		}
		
		// Second condition, reading into tmp buffer and writing from tmp buffer.
		else if( fCurrentReadIndex < 0 
			&& fCurrentWriteIndex < 0 )
		{
			// Calculate size of bytes to be copied to the beginning of normal circular buffer in tmp buffer.
			numOverflowBytes = -(fCurrentReadIndex - fCurrentWriteIndex);
			
			// Case for resizing buffer downwards:
			//     if current buffer is above min buffer size and the number of overflow bytes is at most min buffer size. 
			//     set buffer size to max read size observed at this point since, over the last sample cycle, max read size is the most likely to be read
			int newBufferSize = 0; 
			// For example, with min 512, current 2048, 300 overflow bytes and a rolling max of
			// 400, the buffer becomes 512.
			if( currBufferSize > fMinBufferSize
				&& numOverflowBytes <= fMinBufferSize )
			{
				newBufferSize = Math
					.max( 
						fMinBufferSize, 
						fRollingMaxNumBytesRead
						);
			}
			// Case for number of overflow bytes is larger than current buffer size
			else if( numOverflowBytes > currBufferSize )
			{
				// The buffer grows so that all undrained tmp bytes fit at offset 0.
				newBufferSize = Math.max( 
					numOverflowBytes, 
					fRollingMaxNumBytesRead
					);
			} 
			// Normal circular buffer size case
			else
			{
				newBufferSize = Math.max( 
					fRollingMaxNumBytesRead,
					currBufferSize
					);
			}

			if( newBufferSize != currBufferSize
				 )
			{
				// When the size is unchanged, the old array is reused and overwritten from index
				// 0. Its contents were fully drained, because the write index has already moved
				// into the tmp buffer.
				fBuffer = new byte[newBufferSize];
			}
			
			// write data from tmp buffer to beginning of normal circular buffer.
			System.arraycopy(fTmpBuffer, -fCurrentWriteIndex, fBuffer, 0, numOverflowBytes);
			
			// clear-out current read and write index.
			fTmpBuffer = null;
			fCurrentWriteIndex = 0;
			// The retained bytes now sit at 0..numOverflowBytes-1, so the next fill appends right
			// after them.
			fCurrentReadIndex = numOverflowBytes;
		}
		
		// Third condition, reading into tmp buffer but writing from circular buffer.
		else if( fCurrentReadIndex < 0 
			&& fCurrentWriteIndex >= 0 )
		{
			// Assume we'll never wrap around the buffer when writing over stream.
			boolean hasWrapAround = false;
			
			// Calculate length of normal circular buffer that is to be copied to the beginning of new buffer
			// (a write index of 0 means nothing was drained, so the whole ring is kept)
			if( startWriteIndex < fCurrentWriteIndex || fCurrentWriteIndex == 0 )
			{
				// Length of normal circular buffer starts from write Index, ends to end of circular buffer.
				numOverflowBytes = currBufferSize - fCurrentWriteIndex - fCurrentReadIndex;
				// fCurrentReadIndex is negative, so subtracting it adds the tmp length. For
				// example, with buffer 100, W 60, R -30 and start 20, the total is 40 + 30 + 20 =
				// 90.
				if( startWriteIndex > 0 )
				{
					// Add start write Index to length if start write index is not curr buffer position 0.
					hasWrapAround = true;
					numOverflowBytes += startWriteIndex;
				}
			}
			else
			{
				// startWriteIndex >= writeIndex, length is everything in between startWriteIndex and writeIndex.
				numOverflowBytes = startWriteIndex - fCurrentWriteIndex - fCurrentReadIndex;
			}

			// Set our new buffer size to the maximum between the buffer we must retain and size of minimum buffer size.
			int newBufferSize = Math.max( 
				fRollingMaxNumBytesRead, 
				Math.max( 
					numOverflowBytes, 
					fMinBufferSize
					)
				);
			
			// Create a new buffer of newBufferSize.
			byte[] newBuffer = new byte[ newBufferSize ];

			// Copy over what we do not wish to replace, size is calculated in this conditional block.
			if( startWriteIndex < fCurrentWriteIndex || fCurrentWriteIndex == 0 )
			{
				// Copy over to newBuffer from [W to end of circular], if wrap around is true, append [0 to start W index],
				// finally copy tmp buffer to location remaining in buffer.
				int len = currBufferSize-fCurrentWriteIndex;
				// The undrained bytes are laid out in drain order: the ring tail from W, then the
				// wrapped head up to the start index, then the tmp bytes.
				System.arraycopy(fBuffer, fCurrentWriteIndex, newBuffer, 0, len);
				if( hasWrapAround )
				{
					System.arraycopy(fBuffer, 0, newBuffer, len, startWriteIndex);
					len += startWriteIndex;
				}
				System.arraycopy(fTmpBuffer, 0, newBuffer, len, -fCurrentReadIndex);
			}
			else
			{
				// Copy over to newBuffer from [W to startWriteIndex], then copy tmp buffer to location remaining in buffer.
				int len = startWriteIndex-fCurrentWriteIndex;
				System.arraycopy(fBuffer, fCurrentWriteIndex, newBuffer, 0, len);
				System.arraycopy(fTmpBuffer, 0, newBuffer, len, -fCurrentReadIndex);
			}
			
			// clear tmp buffer
			fTmpBuffer = null;
			
			// set current new buffer as the one to use and update current write and read indexes.
			fBuffer = newBuffer;
			// Everything retained is now contiguous from 0, so draining restarts at 0 and filling
			// resumes at numOverflowBytes.
			fCurrentWriteIndex = 0;
			fCurrentReadIndex = numOverflowBytes;
		}
		
		else
		{
			// Reached whenever none of the three sign combinations above holds.
			Assertion.wilyAssert(false, "read index cannot be in the circular buffer when write index is in the tmp buffer: " + 
					"fCurrentReadIndex=" + fCurrentReadIndex + ", " +
					"fCurrentWriteIndex=" + fCurrentWriteIndex);
		}

		// Record the number of bytes read.
		sampleNumBytesRead(fNumBytesRead);
		
		// Set numOverflowBytes as bytes read in buffer.
		fNumBytesRead = numOverflowBytes;
	}


	public synchronized String dumpBufferState(
		int messageCount,
		int overflow
		)
	{
		StringBuilder buffer = new StringBuilder(180);
		buffer.append("Buffer size=").append(fBuffer.length);
		if (fTmpBuffer == null)
		{
			buffer.append(", Tmp Buffer is null");
		}
		else
		{
			buffer.append(", Tmp Buffer size=").append(fTmpBuffer.length);
		}
		buffer.append(", Current Write Index=").append(fCurrentWriteIndex);
		buffer.append(", Current Read Index=").append(fCurrentReadIndex);
		buffer.append(", Number of Bytes Read=").append(fNumBytesRead);
		buffer.append(", Number of Messages=").append(messageCount);
		buffer.append(", Number of Overflow Bytes=").append(overflow);
		return buffer.toString();
	}
	

	/**
	 * The ring counts as full when the distance between the two indexes equals its size. Equal
	 * indexes give a distance of 0, which is not full.
	 */
	private boolean isCircularBufferFullFromOverflow(int bufferSize)
	{
		// Check for overflow condition
		int numOverFlowBytes = Math.abs( fCurrentReadIndex - fCurrentWriteIndex );
		if( numOverFlowBytes == bufferSize )
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Records a sample of the number of bytes read and updates the rolling statistics.
	 * 
	 * @param currNumberBytesRead
	 *            number of bytes read in the current cycle
	 */
	private void sampleNumBytesRead(
		int currNumberBytesRead
		)
	{
		// Every tenth call, the rolling max restarts from the integer average of the samples
		// accumulated since the last restart, so one large read stops dominating. For example, a
		// total of 4005 gives 400.
		if (++fSampleCycleCount == 10)
		{
			fRollingMaxNumBytesRead = fRollingTotalNumBytesRead/10;
			fRollingTotalNumBytesRead = 0;
			fSampleCycleCount = 0;
		}
		fRollingTotalNumBytesRead += currNumberBytesRead;
		fRollingMaxNumBytesRead = Math.max( 
			currNumberBytesRead, 
			fRollingMaxNumBytesRead
			);
	}
	
	
	public class CircularBufferInputStream
		extends InputStream
	{
		private int fCurrBufferSize;
		private int fNumBytesToWrite;
		private int fNumBytesWritten;
		
		public void update(
			int overflow
			)
		{
			this.fCurrBufferSize = fBuffer.length;
			// Overflow bytes are withheld from this drain and remain in the buffer for compact.
			this.fNumBytesToWrite = fNumBytesRead - overflow;
			this.fNumBytesWritten = 0; 
		}
		

		public int read() 
			throws IOException
		{
			if( fNumBytesWritten < fNumBytesToWrite )
			{
				// Once fCurrBufferSize bytes have been handed out, the rest come from fTmpBuffer,
				// and the negated write index is the tmp offset. For example, with buffer 100 and
				// 104 bytes written, the index is -4 and the byte read is tmp[4].
				if( fNumBytesWritten >= fCurrBufferSize )
				{
					// calculate correct index to write-out tmp buffer bytes
					fCurrentWriteIndex = 
						-(fNumBytesWritten-fCurrBufferSize);
					fNumBytesWritten++;

					int val = fTmpBuffer[-fCurrentWriteIndex];
					// Stepping further negative keeps the write index pointing at the next tmp
					// offset.
					fCurrentWriteIndex--;
					
					// The mask maps bytes 0x80 to 0xFF to 128 to 255, so -1 is only ever returned
					// for end of data.
					return val & 0xff;
				}
				else
				{
					// Wraps the drain position to the start of the ring.
					if( fCurrentWriteIndex == fCurrBufferSize )
					{
						fCurrentWriteIndex = 0;
					}
					fNumBytesWritten++;
					return fBuffer[fCurrentWriteIndex++] & 0xFF;
				}
			}
			// End of data for this cycle, even though withheld overflow bytes are still buffered.
			return -1;
		}

		
		public int available() 
			throws IOException
		{
			return fNumBytesToWrite-fNumBytesWritten;
		}
	}
}
