package com.dorratra.introscope.spec.server.beans.metricdata;

/**
 * This exception is thrown whenever a metric query cannot be satisfied correctly. It wraps up the
 * error that caused the problem in a String.
 */
public class MetricQueryException extends Exception
{

	/** Generated serial version UID. */
	private static final long serialVersionUID = 3951493067112827672L;

	/**
	 * Construct a <code>MetricQueryException</code>
	 * 
	 * @deprecated Use {@link #MetricQueryException(Throwable)}
	 */
	@Deprecated
	public MetricQueryException()
	{
	}

	/**
	 * Construct a <code>MetricQueryException</code>
	 * 
	 * @param msg -
	 *            exception message
	 */
	public MetricQueryException(String msg)
	{
		super(msg);
	}

	/**
	 * Construct a <code>MetricQueryException</code>
	 * 
	 * @param msg -
	 *            exception message
	 * @param t -
	 *            Throwable that caused this exception
	 */
	public MetricQueryException(String msg, Throwable t)
	{
		super(msg, t);
	}

	/**
	 * Construct a <code>MetricQueryException</code>
	 * 
	 * @param t -
	 *            Throwable that caused this exception
	 */
	public MetricQueryException(Throwable t)
	{
		super(t);
	}

}
