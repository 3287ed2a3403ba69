package com.dorratra.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for the files with one extension, and the directories.
 */
public class SimpleFileFilter
	extends FileFilter
{
	private final String fExtension;

	private final String fDescription;

	/**
	 * @param extension the extension, with or without its dot
	 */
	public SimpleFileFilter(String extension, String description)
	{
		fExtension = extension.startsWith(".") ? extension.substring(1) : extension;
		fDescription = description;
	}

	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith("." + fExtension.toLowerCase());
	}

	public String getDescription()
	{
		return fDescription;
	}
}
