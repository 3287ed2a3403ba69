package com.dorratra.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file output stream that creates (or truncates) its file only at the first write, so a
 * writer that fails before it writes anything leaves no file behind.
 */
public class LazyFileOutputStream extends OutputStream
{
	private final File fFile;
	private OutputStream fOut;
	private boolean fClosed;

	public LazyFileOutputStream(File file)
	{
		fFile = file;
	}

	private OutputStream getOut() throws IOException
	{
		if (fClosed)
		{
			throw new IOException("Stream closed: " + fFile);
		}
		if (fOut == null)
		{
			fOut = new FileOutputStream(fFile);
		}
		return fOut;
	}

	public void write(int b) throws IOException
	{
		getOut().write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		getOut().write(b, off, len);
	}

	public void flush() throws IOException
	{
		if (fOut != null)
		{
			fOut.flush();
		}
	}

	public void close() throws IOException
	{
		fClosed = true;
		if (fOut != null)
		{
			fOut.close();
		}
	}
}
