package com.dorratra.introscope.agent.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * The request's input stream over the body bytes the agent has already read and stored, handed
 * to the application in place of the container's stream (see {@link WilyReader}). Closing it
 * closes the container's stream too.
 */
public class WilyServletInputStream extends ServletInputStream
{
	private final ServletInputStream fOriginal;

	private final ByteArrayInputStream fContent;

	private WilyServletInputStream(ServletInputStream original, byte[] content)
	{
		fOriginal = original;
		fContent = new ByteArrayInputStream(content);
	}

	public static WilyServletInputStream getWilyServletInputStream(ServletInputStream original, byte[] content)
	{
		return new WilyServletInputStream(original, content);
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

	/**
	 * Servlet 3.1: true once every stored byte has been read.
	 */
	public boolean isFinished()
	{
		return fContent.available() == 0;
	}

	/**
	 * Servlet 3.1: the stored bytes can always be read without blocking.
	 */
	public boolean isReady()
	{
		return true;
	}

	public void close() throws IOException
	{
		fOriginal.close();
	}
}
