package com.dorratra.introscope.agent.exception;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A print stream that collects what a stack trace prints into a string instead of writing it:
 * Throwable.printStackTrace prints through the print and println methods, which keep the text
 * here, with the platform's line separator. The stream is reset between traces.
 */
public final class StackTracePrintStream extends PrintStream
{
	private static final String kLineSeparator = System.getProperty("line.separator");

	private final StringBuilder fText;

	/**
	 * @param dummy a stream PrintStream needs; nothing is written to it
	 * @param initialSize the initial capacity of the collected text
	 */
	public StackTracePrintStream(OutputStream dummy, int initialSize)
	{
		super(dummy);
		fText = new StringBuilder(initialSize);
	}

	public synchronized void print(String s)
	{
		fText.append(s);
	}

	public synchronized void print(Object o)
	{
		fText.append(o);
	}

	public synchronized void print(char[] s)
	{
		fText.append(s);
	}

	public synchronized void println()
	{
		fText.append(kLineSeparator);
	}

	public synchronized void println(String s)
	{
		print(s);
		println();
	}

	public synchronized void println(Object o)
	{
		print(o);
		println();
	}

	public synchronized void println(char[] s)
	{
		print(s);
		println();
	}

	/**
	 * @return the text printed since the last reset
	 */
	public synchronized String getString()
	{
		return fText.toString();
	}

	/**
	 * Forgets the text printed so far.
	 */
	public synchronized void reset()
	{
		fText.setLength(0);
	}
}
