package com.dorratra.introscope.util;

import java.io.Serializable;

/**
 * A workstation plug-in file that the server offers to clients: its file name, size and modification
 * time, by which a client decides whether its own copy is current.
 */
public class PluginData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fName;

	private final long fSize;

	private final long fLastModifiedDate;

	public PluginData(String name, long size, long lastModifiedDate)
	{
		fName = name;
		fSize = size;
		fLastModifiedDate = lastModifiedDate;
	}

	public String getName()
	{
		return fName;
	}

	public long getSize()
	{
		return fSize;
	}

	/**
	 * @return the file's modification time, in milliseconds since the epoch
	 */
	public long getLastModifiedDate()
	{
		return fLastModifiedDate;
	}
}
