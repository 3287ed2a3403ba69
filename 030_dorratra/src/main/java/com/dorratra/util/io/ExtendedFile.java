package com.dorratra.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

/** 
 * @see java.io.File
 */
public final class ExtendedFile
{
	/**
	 * Every operation goes through this File, which is fixed at construction.
	 */
	private final File fBackingFile;

	public ExtendedFile(String pathname)
	{
		fBackingFile = new File(pathname);
	}

	public ExtendedFile(String parent, String child)
	{
		fBackingFile = new File(parent, child);
	}

	/**
	 * @param names
	 *            must not be null
	 */
	public ExtendedFile(String... names) {
		// An empty array leaves the backing file null. A null element makes File's constructor
		// throw NullPointerException.
		if(names == null)
		{
			throw new NullPointerException("names must not be null");
		}
		File file = null;
		for (String name : names)
		{
			// The first name is used as given and may be absolute. Each later name is resolved
			// against the path so far, so ("a", "b", "c") gives a/b/c.
			if (file == null)
			{
				file = new File(name);
			}
			else
			{
				file = new File(file, name);
			}
		}
		fBackingFile = file;
	}

	public ExtendedFile(File parent, String child)
	{
		fBackingFile = new File(parent, child);
	}

	public ExtendedFile(ExtendedFile parent, String child)
	{
		fBackingFile = new File(parent.getFile(), child);
	}

	public ExtendedFile(File nonextendedFile)
	{
		this(nonextendedFile.getPath());
	}

	public ExtendedFile(ExtendedFile extendedFile)
	{
		this(extendedFile.getFile());
	}

	public File getFile()
	{
		return fBackingFile;
	}

	public boolean isDirectory()
	{
		return getFile().isDirectory();
	}

	public boolean exists()
	{
		return getFile().exists();
	}

	public boolean mkdir()
	{
		return getFile().mkdir();
	}

	public String[] list()
	{
		return getFile().list();
	}

	public String[] list(FilenameFilter filter)
	{
		return getFile().list(filter);
	}

	public File[] listFiles()
	{
		return getFile().listFiles();
	}

	public File[] listFiles(FilenameFilter filter)
	{
		return getFile().listFiles(filter);
	}

	public String getAbsolutePath()
	{
		return getFile().getAbsolutePath();
	}

	public String getCanonicalPath() throws IOException
	{
		return getFile().getCanonicalPath();
	}

	public URL toURL() throws IOException
	{
		// The path is canonicalized first so that ".." and links are resolved before conversion.
		// An IOException from canonicalization propagates to the caller.
		return getFile().getCanonicalFile().toURI().toURL();
	}

	public File getParentFile()
	{
		return getFile().getParentFile();
	}

	public String getName()
	{
		return getFile().getName();
	}

	public void deleteOnExit()
	{
		getFile().deleteOnExit();
	}

	public boolean isAbsolute()
	{
		return getFile().isAbsolute();
	}

	/**
	 * Deletes the underlying file.
	 * 
	 */
	public void deleteFile() throws IOException
	{
		if (!getFile().delete())
		{
			// File.delete reports failure only by returning false, so that result is turned into
			// an exception here.
			throw new IOException(MessageFormat.format("Delete failed for file \"{0}\"", getFile().getAbsolutePath()));
		}
	}

	/**
	 * Attempts to make a single directory using the existing underlying file object.
	 * 
	 */
	public void makeDirectory() throws IOException
	{
		if (!getFile().mkdir())
		{
			throw new IOException("mkdir failed");
		}
	}

	/**
	 * Makes the directory represented by the underlying file object, including any necessary but nonexistent parent directories.
	 */
	public void makeDirectories() throws IOException
	{
		if (!getFile().mkdirs())
		{
			throw new IOException("mkdirs failed");
		}
	}

	public void renameFileTo(
		File dest)
		throws IOException
	{
		if (!getFile().renameTo(dest))
		{
			throw new IOException("renameTo failed");
		}
	}

	public void createFile() throws IOException
	{
		if (!getFile().createNewFile())
		{
			throw new IOException("createFile failed");
		}
	}

	/**
	 * Useful for letting us compare two filename strings for path equality (regardless of CWD in which the canonicals were calculated)
	 * 
	 * @param that
	 *            comparison target
	 * @return like File.equals()
	 */
	public boolean canonicalEquals(File that)
	{
		// If canonicalization fails, either side falls back to its absolute path.
		return getCanonicalFile(this).equals(getCanonicalFile(that));
	}

	/**
	 * Gets the canonical File object for the given String
	 * 
	 * @param name
	 *            the file name string
	 * @return the canonical File instance
	 */
	public static File getCanonicalFile(String name)
	{
		return getCanonicalFile(new File(name));
	}

	public static File getCanonicalFile(ExtendedFile file)
	{
		return getCanonicalFile(file.getFile());
	}

	public static File getCanonicalFile(File file)
	{
		String canonicalName = safeGetCanonicalPath(file);
		return new File(canonicalName);
	}

	public static File getCanonicalFile(String parent, String child)
	{
		String canonicalName = safeGetCanonicalPath(new File(parent, child));
		return new File(canonicalName);
	}

	public static File getCanonicalFile(File parent, String child)
	{
		String canonicalName = safeGetCanonicalPath(new File(parent, child));
		return new File(canonicalName);
	}

	public String safeGetCanonicalPath()
	{
		return safeGetCanonicalPath(this, getFile().getAbsolutePath());
	}

	public String safeGetCanonicalPath(String fallback)
	{
		return safeGetCanonicalPath(this, fallback);
	}

	public static String safeGetCanonicalPath(File file)
	{
		return safeGetCanonicalPath(file, file.getAbsolutePath());
	}

	public static String safeGetCanonicalPath(ExtendedFile extendedFile)
	{
		return safeGetCanonicalPath(extendedFile.getFile());
	}

	public static String safeGetCanonicalPath(File file, String fallback)
	{
		// Any exception, including IOException and SecurityException, yields the fallback instead.
		try
		{
			return file.getCanonicalPath();
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	public static String safeGetCanonicalPath(ExtendedFile extendedFile, String fallback)
	{
		return safeGetCanonicalPath(extendedFile.getFile(), fallback);
	}

	public String getExtension()
	{
		return getExtension(this);
	}

	public static String getExtension(ExtendedFile file)
	{
		return getExtension(file.getFile());
	}

	public static String getExtension(File file)
	{
		// A null file gives null, no dot gives "", and a trailing dot also gives "". For example,
		// "a.tar.gz" gives "gz" and ".profile" gives "profile".
		if (file == null)
		{
			return null;
		}
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index == -1)
		{
			return ""; //$NON-NLS-1$
		}
		return name.substring(index + 1);
	}

	/**
	 * Check if the given string represent an absolute path
	 * 
	 * @param target
	 *            the String to check
	 * @return true if the given target is am absolute path and false otherwise
	 */
	public static boolean isAbsolutePath(String target)
	{
		return new ExtendedFile(target).getFile().isAbsolute();
	}

	@Override
	public String toString()
	{
		// This returns the absolute path, not the path as it was given.
		return fBackingFile.getAbsolutePath();
	}
}
