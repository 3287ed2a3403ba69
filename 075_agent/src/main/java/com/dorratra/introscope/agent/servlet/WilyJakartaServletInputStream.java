package com.dorratra.introscope.agent.servlet;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The Jakarta request's input stream over the body bytes the agent has already read and stored,
 * handed to the application in place of the container's stream (see {@link WilyReader}). Closing
 * it closes the container's stream too.
 */
public class WilyJakartaServletInputStream extends ServletInputStream
{
	private final ServletInputStream fOriginal;

	private final ByteArrayInputStream fContent;

	private WilyJakartaServletInputStream(ServletInputStream original, byte[] content)
	{
		fOriginal = original;
		fContent = new ByteArrayInputStream(content);
	}

	public static WilyJakartaServletInputStream getWilyServletInputStream(ServletInputStream original, byte[] content)
	{
		return new WilyJakartaServletInputStream(original, content);
	}

	public int read() throws IOException
	{
		return fContent.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return fContent.read(b, off, len);
	}

	public int available() throws IOException
	{
		return fContent.available();
	}

	public boolean isFinished()
	{
		return fContent.available() == 0;
	}

	public boolean isReady()
	{
		return true;
	}

	/**
	 * The stored bytes are all there, so the listener is told at once that data is available
	 * (unless there is none), and that all of it has been read once it has.
	 */
	public void setReadListener(ReadListener listener)
	{
		try
		{
			if (!isFinished())
			{
				listener.onDataAvailable();
			}
			if (isFinished())
			{
				listener.onAllDataRead();
			}
		}
		catch (IOException e)
		{
			listener.onError(e);
		}
	}

	public void close() throws IOException
	{
		fOriginal.close();
	}
}
