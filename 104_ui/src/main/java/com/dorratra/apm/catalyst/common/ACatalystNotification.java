package com.dorratra.apm.catalyst.common;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Base of the catalyst notification handlers: problems and the closing of the subscription are
 * ignored unless a subclass handles them.
 */
public abstract class ACatalystNotification implements ICatalystNotification
{
	public void reportProblem(CatalystProblem problem) throws ConnectionException
	{
	}

	public void closing() throws ConnectionException
	{
	}
}
