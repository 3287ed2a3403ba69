package com.dorratra.introscope.agent.db;

import java.sql.SQLException;

/**
 * The outcome of a database operation: success, or the SQLException it failed with.
 */
public class DatabaseResult
{
	private final SQLException fException;

	private boolean fRecoverable = false;

	/**
	 * A successful result.
	 */
	public DatabaseResult()
	{
		fException = null;
	}

	/**
	 * A failed result.
	 */
	public DatabaseResult(SQLException exception)
	{
		fException = exception;
	}

	public boolean isError()
	{
		return fException != null;
	}

	/**
	 * @return the exception of a failed result, null for a successful one
	 */
	public SQLException getException()
	{
		return fException;
	}

	/**
	 * @return true when the same operation may succeed if tried again later
	 */
	public boolean isRecoverable()
	{
		return fRecoverable;
	}

	public void setRecoverable(boolean recoverable)
	{
		fRecoverable = recoverable;
	}
}
