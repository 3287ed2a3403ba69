package com.dorratra.util.preflight.modules;

/**
 * Checks that a file is there and can be read.
 */
public class FileModule implements IPreflightModule
{
	private final java.io.File fFile;

	private final String fMessagePrefix;

	/**
	 * @param messagePrefix the message put before the file's path when it is missing
	 */
	public FileModule(java.io.File file, String messagePrefix)
	{
		fFile = file;
		fMessagePrefix = messagePrefix;
	}

	public boolean check()
	{
		return fFile.isFile() && fFile.canRead();
	}

	public String getErrorMessage()
	{
		return fMessagePrefix + fFile.getAbsolutePath();
	}
}
