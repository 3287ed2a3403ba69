package com.dorratra.introscope.agent.brtm.utilities;

/**
 * The browser type and major version found in a User-Agent header, e.g. "Chrome" and "120", or
 * "Unsupported" and "-1".
 */
public class BrowserInfo
{
	private final String fType;

	private final String fVersion;

	public BrowserInfo(String type, String version)
	{
		fType = type;
		fVersion = version;
	}

	public String getType()
	{
		return fType;
	}

	public String getVersion()
	{
		return fVersion;
	}
}
