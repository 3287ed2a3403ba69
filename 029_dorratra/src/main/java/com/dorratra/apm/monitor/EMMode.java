package com.dorratra.apm.monitor;

/**
 * The role of a server in a cluster.
 */
public enum EMMode
{
	StandAlone, Collector, MOM, CDV;

	/**
	 * @return the mode of the name (case does not matter), or null for a name that is none
	 */
	public static EMMode getInstance(String name)
	{
		if (name != null)
		{
			for (EMMode mode : values())
			{
				if (mode.name().equalsIgnoreCase(name.trim()))
				{
					return mode;
				}
			}
		}
		return null;
	}
}
