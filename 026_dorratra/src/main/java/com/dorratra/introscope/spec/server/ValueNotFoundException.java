/*
 * ESEException subtype whose two constructors both attach the fixed localizable key
 * "Unknown_Error". Only the internal message can vary.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class ValueNotFoundException extends ESEException
{
	private static final long serialVersionUID = -1620646360047393306L;

	public ValueNotFoundException()
	{
		super(new SimpleLocalizableMessage("Unknown_Error"));
	}

	public ValueNotFoundException(String internalMessage)
	{
		super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
	}
}
