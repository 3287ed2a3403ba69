/*
 * Records the bytes written to it as timestamped hex-and-text dump lines on a target stream, so
 * that traffic can be captured. Writes that arrive in the same millisecond are held in a small
 * buffer. They go out as one event when the clock moves on, when the buffer would overflow, or
 * when flush or close is called. Each event is written and flushed under a lock on the target, so
 * streams sharing one target do not interleave their lines. A peer, if set, is flushed before each
 * write and on close, so its pending bytes appear first.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CaptureOutputStream extends OutputStream
{
	private static final String eol = System.getProperty("line.separator");

	private final String name;

	private final OutputStream out;

	/**
	 * Zero means no limit. It is compared against count, which grows only as bytes are emitted, so
	 * bytes still sitting in the buffer are not counted yet.
	 */
	private final long limit;

	private boolean limitLogged;

	private long count;
	
	private static final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy  HH:mm:ss.SSS");
	
	/**
	 * Millisecond time of the bytes now in the buffer, used as their stamp when they are finally
	 * emitted.
	 */
	private long currentTime;

	/**
	 * Up to 16 bytes from start become two-digit hex values, each followed by a space, with
	 * missing positions padded by three spaces so the text column lines up. The same bytes then
	 * follow as characters, with ISO control characters shown as dots. For example, bytes 0x41
	 * 0x0A at start 0 give "41 0a ", then 14 blanks, then "A.".
	 */
	static private String printBinaryDataLine(byte[] data, int start) 
	{

		StringBuilder sb = new StringBuilder();
		final int len = data.length;

		for (int i = 0; i < 16 ; ++i)
		{
			final int it = i + start;
			if (it >= len)
				sb.append("   ");
			else
			{
				final int value = (int)data[i + start] & 0xff;
				if (value < 16)
					sb.append("0");
				
				sb.append(Integer.toHexString(value & 0xff));
				sb.append(" "); 
			}
			
		}
		
		for (int i = 0; i < 16 ; ++i)
		{
			final int it = i + start;
			if (it >= len)
				break;
			final char ch = (char)data[i + start];
			if (Character.isISOControl(ch))
				sb.append(".");
			else
				sb.append(ch);
			
		}
		
		return sb.toString();
	}
	
	public static byte[] formatBinaryEvent(String name, byte[] data)
	{
		final long now = System.currentTimeMillis();
		return formatBinaryEvent(now, name, data);
	}
	
	/**
	 * Data is split into 16-byte rows, and only the first row carries the name and date prefix.
	 * Empty data gives no rows and an empty array, and the platform default charset is used for
	 * the bytes.
	 */
	public static byte[] formatBinaryEvent(long now, String name, byte[] data)
	{
		final Date date = new Date(now);

		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < data.length; i += 16)
		{
			if (i == 0)
			{
				sb.append(name);
				sb.append(":");
				sb.append(format.format(date));
				sb.append(" ");
			}
			else // we have dropped the name and date so add whitespace for subsequent lines
			{
				sb.append("                          ");
			}
			
			sb.append(printBinaryDataLine(data, i));
			sb.append(eol);
		}
        
        
		return sb.toString().getBytes();
	}

	public static byte[] formatTextEvent(String name, String text)
	{
		final long now = System.currentTimeMillis();
		return formatTextEvent(now, name, text);
	}

	public static byte[] formatTextEvent(long now, String name, String text)
	{
		final Date date = new Date(now);
		final String line = name + ":" + format.format(date) + " " + text + eol;
		return line.getBytes();
	}

	private void doWrite(byte[] data) throws IOException
	{
		synchronized(out)
		{
			out.write(data);
			out.flush();
		}
	}

	/**
	 * The buffered bytes are stamped with the time they were buffered, not now, and are counted
	 * toward the limit. currentTime then moves on to now. An empty buffer does nothing.
	 */
	private void sendBufferedBytes(long now) throws IOException
	{
		if (buffered > 0)
		{
			final byte[] bytes = Arrays.copyOf(buffer, buffered);
        	byte[] event = formatBinaryEvent(currentTime, name, bytes);
        	count += bytes.length;
        	buffered = 0;
        	currentTime = now;
        	doWrite(event);
		}
	}

	@Override
	public void write(byte[] data) throws IOException
	{
		// The check is strict: with a limit of 100, a write is still captured while count is
		// exactly 100.
		if (limit != 0 && count > limit)
		{
			if (!limitLogged)
			{
				byte[] msg = formatTextEvent(name, "Stream capture limit of " + limit + " reached.");
				doWrite(msg);
				limitLogged = true;
			}
			
			return;
		}
		
		if (peer != null)
			peer.flush();
		
        long now = System.currentTimeMillis();
        
        // A new millisecond closes the previous batch, so each event holds bytes from one moment
        // only.
        if (now != currentTime)
        	sendBufferedBytes(now);
        
        final byte[] bytes;
        currentTime = now;
        
        // For example, writes of 4 and 6 bytes within one millisecond leave 10 bytes buffered and
        // emit nothing.
        if (buffered + data.length <= buffer.length)
        {
        	System.arraycopy(data, 0, buffer, buffered, data.length);
        	buffered += data.length;
        	return;
        }
        else if (buffered > 0)
        {
        	// Buffered bytes and the new data go out together in order, so 10 buffered plus 8 new
        	// gives one 18-byte event.
        	bytes = new byte[buffered + data.length];
        	System.arraycopy(buffer, 0, bytes, 0, buffered);
        	System.arraycopy(data, 0, bytes, buffered, data.length);
        	buffered = 0;
        }
        else
        	bytes = data;
        
        byte[] event = formatBinaryEvent(now, name, bytes);
        count += bytes.length;

        doWrite(event);		
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
		// A bad offset or length throws from Arrays.copyOfRange.
		write(Arrays.copyOfRange(b, off, off + len));
	}
	
	@Override
	public void flush() throws IOException
	{
		sendBufferedBytes(System.currentTimeMillis());
	}
	
	@Override
	public void close() throws IOException
	{
		// Pending bytes go out before the closing notice, which is written even past the limit.
		// The target stream itself is left open.
		long now = System.currentTimeMillis();
		sendBufferedBytes(now);
		byte[] msg = formatTextEvent(now, name, "Stream closed.");
		doWrite(msg);
		
		if (peer != null)
			peer.flush();
		super.close();
	}
	
	public CaptureOutputStream(String name, OutputStream out)
	{
		this(name, out, 0);
	}
	
	public CaptureOutputStream(String name, OutputStream out, long limit)
	{
		this.name = name;
		this.out = out;
		this.limit = limit;
		count = 0;
		this.limitLogged = false;
	}
	
  private byte[] buffer = new byte[15];

  private int buffered = 0;

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b});
	}
	
	private CaptureOutputStream peer = null;
	
	void setPeer(CaptureOutputStream peer)
	{
		this.peer = peer;
	}
}
