package com.dorratra.apm.catalyst.common;

import java.io.Serializable;

/**
 * A problem of the catalyst service that it tells its subscribers (e.g. 2 a timeout, 5 the service
 * is not set up, 7 a database it does not know, 12 disconnected, 13 reconnected).
 */
public class CatalystProblem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int fProblemId;

	private final String fMessage;

	public CatalystProblem(int problemId, String message)
	{
		fProblemId = problemId;
		fMessage = message;
	}

	public int getProblemId()
	{
		return fProblemId;
	}

	public String getMessage()
	{
		return fMessage;
	}

	public String toString()
	{
		return fProblemId + ": " + fMessage;
	}
}
