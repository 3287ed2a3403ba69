/*
 * Accepts directories, so the chooser can still browse folders, and any file whose lower-cased
 * name ends in one of the listed image extensions. Its description is read once from the localizer
 * when the filter is built.
 */
package com.dorratra.ui.swing.filechooser;

import com.dorratra.util.text.IStringLocalizer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for image files (PNG, GIF, JPEG), and the directories.
 */
public class PNGAndImageFileFilter
	extends FileFilter
{
	private static final String[] kExtensions = { ".png", ".gif", ".jpg", ".jpeg" };

	private final String fDescription;

	public PNGAndImageFileFilter(IStringLocalizer localizer)
	{
		fDescription = localizer.IStringLocalizer_getLocalizedString("ImageFileFilterDescription");
	}

	public boolean accept(File file)
	{
		if (file.isDirectory())
		{
			return true;
		}
		// Lower-casing first lets "PHOTO.JPG" match ".jpg". Only the name's ending is checked,
		// never the file's contents.
		String name = file.getName().toLowerCase();
		for (String extension : kExtensions)
		{
			if (name.endsWith(extension))
			{
				return true;
			}
		}
		return false;
	}

	public String getDescription()
	{
		return fDescription;
	}
}
