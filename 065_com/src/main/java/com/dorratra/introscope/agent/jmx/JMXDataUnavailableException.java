package com.dorratra.introscope.agent.jmx;

import javax.management.ObjectName;

public final class JMXDataUnavailableException extends Exception {
	private static final long serialVersionUID = -1358290313729009160L;

	public JMXDataUnavailableException(ObjectName on, String attribute)
	{
		super( on + " " + attribute);
	}
}
