package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;

import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * A historical query would return more data than the server hands out in one result set.
 */
public class ResultSetTooBigException extends ESEException
{
	private static final long serialVersionUID = 1L;

	public ResultSetTooBigException()
	{
		super(new SimpleLocalizableMessage("Historical_Query_Result_Set_Too_Big")); //$NON-NLS-1$
	}

	public ResultSetTooBigException(String internalMessage)
	{
		super(internalMessage, new SimpleLocalizableMessage("Historical_Query_Result_Set_Too_Big")); //$NON-NLS-1$
	}
}
