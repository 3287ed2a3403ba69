package com.dorratra.util.urlgrouper;

/**
 * A suggested URL group: the agent profile lines that define it under its key.
 */
public class UrlGroup
{
	private static final String kGroupPrefix = "introscope.agent.urlgroup.group.";

	private final String fKey;
	private final String fPathPrefix;
	private final String fFormat;

	/**
	 * @param key the group's key, a word of letters, digits, '_' and '-'
	 * @param pathPrefix the paths the group takes, '*' standing for any run of characters
	 * @param format the name the group's URLs report under
	 */
	public UrlGroup(String key, String pathPrefix, String format)
	{
		fKey = key;
		fPathPrefix = pathPrefix;
		fFormat = format;
	}

	public String getKey()
	{
		return fKey;
	}

	/**
	 * @return the group's pathprefix and format lines
	 */
	public String toString()
	{
		return kGroupPrefix + fKey + ".pathprefix=" + fPathPrefix + System.getProperty("line.separator")
			+ kGroupPrefix + fKey + ".format=" + fFormat;
	}
}
