package com.dorratra.util.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

/**
 * A resource that is a file. Its reader and writer take names relative to the file's directory.
 * The contents are read whole, so the streams handed out hold no open file.
 */
public class FileBasedResource implements IResource
{
	private final File fFile;

	public FileBasedResource(String location)
	{
		fFile = new File(location).getAbsoluteFile();
	}

	/**
	 * @return the file at relativePath, taken from the directory that holds resource
	 */
	public static IResource getRelativeResource(String relativePath, IResource resource)
	{
		File directory = new File(resource.IResource_getLocation()).getAbsoluteFile().getParentFile();
		return new FileBasedResource(new File(directory, relativePath).getPath());
	}

	/**
	 * @return the file at path when it is absolute, else as {@link #getRelativeResource}
	 */
	public static IResource getRelativeResourceIfNotAbsolute(String path, IResource resource)
	{
		if (new File(path).isAbsolute())
		{
			return new FileBasedResource(path);
		}
		return getRelativeResource(path, resource);
	}

	public InputStream IResource_getContents() throws IOException
	{
		return IResource_getSourceContents();
	}

	public InputStream IResource_getSourceContents() throws IOException
	{
		return new ByteArrayInputStream(Files.readAllBytes(fFile.toPath()));
	}

	public String IResource_getLocation()
	{
		return fFile.getPath();
	}

	public URL IResource_getURL()
	{
		try
		{
			return fFile.toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			// a file URI is always a valid URL
			throw new IllegalStateException(e);
		}
	}

	public boolean IResource_isFileResource()
	{
		return true;
	}

	public IResourceReader IResource_getResourceReader()
	{
		return new Directory(fFile.getParentFile());
	}

	public IResourceWriter IResource_getResourceWriter()
	{
		return new Directory(fFile.getParentFile());
	}

	public String toString()
	{
		return fFile.getPath();
	}

	/**
	 * Reads and writes the files of a directory; names are taken relative to it, an absolute name
	 * stays as it is.
	 */
	private static class Directory implements IResourceReader, IResourceWriter
	{
		private final File fDirectory;

		Directory(File directory)
		{
			fDirectory = directory;
		}

		private File resolve(String name) throws InvalidResourceException
		{
			if (name == null || name.length() == 0)
			{
				throw new InvalidResourceException("No resource name given in " + fDirectory);
			}
			File file = new File(name);
			return (file.isAbsolute() ? file : new File(fDirectory, name)).getAbsoluteFile();
		}

		public InputStream IResourceReader_getResource(String name) throws InvalidResourceException
		{
			File file = resolve(name);
			try
			{
				return new FileInputStream(file);
			}
			catch (IOException e)
			{
				throw new InvalidResourceException("Cannot read " + file.getPath() + ": " + e.getMessage(), e);
			}
		}

		public OutputStream IResourceWriter_getResource(String name) throws InvalidResourceException
		{
			File file = resolve(name);
			try
			{
				return new FileOutputStream(file);
			}
			catch (IOException e)
			{
				throw new InvalidResourceException("Cannot write " + file.getPath() + ": " + e.getMessage(), e);
			}
		}

		public String IResourceReader_getResourceLocation(String name) throws InvalidResourceException
		{
			return resolve(name).getPath();
		}

		public String IResourceWriter_getResourceLocation(String name) throws InvalidResourceException
		{
			return resolve(name).getPath();
		}

		/**
		 * Files are written on this platform, so they are read in its encoding.
		 */
		public boolean IResourceReader_isPlatformSpecific(String name)
		{
			return true;
		}

		public boolean IResourceReader_supportsResourceLists(String name)
		{
			try
			{
				return resolve(name).isDirectory();
			}
			catch (InvalidResourceException e)
			{
				return false;
			}
		}

		public String[] IResourceReader_getResourceList(String name) throws InvalidResourceException
		{
			return resolve(name).list();
		}

		public IResourceReader IResourceReader_getResourceReader(String name) throws InvalidResourceException
		{
			File file = resolve(name);
			return new Directory(file.isDirectory() ? file : file.getParentFile());
		}
	}
}
