/*
 * Prints the agent's version banner from the command line, handing the superclass one bundle class
 * name, this class's loader and two key strings.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public final class AgentVersionPrinter 
extends AIntroscopeVersionPrinter
{
	private AgentVersionPrinter()
	throws ClassNotFoundException
	{
		super(new String[]{ "com.dorratra.introscope.agent.properties.EnterpriseAgentReleaseStrings" }, ownClass().getClassLoader(), "Introscope_Agent_Long_Name", "Introscope_Agent_Short_Name");
	}
	
	public static void main(String[] arguments) throws ClassNotFoundException {
		AgentVersionPrinter aip = new AgentVersionPrinter();
		aip.printBanner();
	}

	static Class cachedClass;
	
	/**
	 * Looks this class up by name on the first call, then returns the cached value from the static
	 * field.
	 */
	private static Class ownClass()
	{
		if(cachedClass == null)
		{
			try
			{
				cachedClass = Class.forName("com.dorratra.introscope.agent.AgentVersionPrinter");
			}
			catch(ClassNotFoundException ex)
			{
				// this can't happen
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		return cachedClass;
	}
}
