package com.dorratra.util;

import com.dorratra.util.resource.IResource;

import java.io.File;

/**
 * One profile watched by a {@link ConfigurationWatcher}: the resource it is loaded from, the file
 * whose modification time is polled, the last time seen and how many loads failed in a row.
 */
public class ConfigurationWatcherElement
{
	private File fConfigurationFile;
	private long fLastModified;
	private IResource fResource;
	private int fConsecutiveFailures;

	public File getfConfigurationFile()
	{
		return fConfigurationFile;
	}

	public void setfConfigurationFile(File configurationFile)
	{
		fConfigurationFile = configurationFile;
	}

	public long getfLastModified()
	{
		return fLastModified;
	}

	public void setfLastModified(long lastModified)
	{
		fLastModified = lastModified;
	}

	public IResource getResource()
	{
		return fResource;
	}

	public void setResource(IResource resource)
	{
		fResource = resource;
	}

	public int getConsecutiveFailures()
	{
		return fConsecutiveFailures;
	}

	public void setConsecutiveFailures(int consecutiveFailures)
	{
		fConsecutiveFailures = consecutiveFailures;
	}
}
