package com.dorratra.util.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A configuration resource, such as the agent profile, found at a location. Names given to its
 * reader and writer are taken relative to the place that holds the resource.
 */
public interface IResource
{
	/**
	 * @return the contents the resource stands for
	 */
	public InputStream IResource_getContents() throws IOException;

	/**
	 * @return the bytes as they are stored at the location
	 */
	public InputStream IResource_getSourceContents() throws IOException;

	/**
	 * @return where the resource is; for a file resource, its absolute path
	 */
	public String IResource_getLocation();

	public URL IResource_getURL();

	/**
	 * @return true if the location is a path in the file system
	 */
	public boolean IResource_isFileResource();

	/**
	 * @return a reader of the resources that stand beside this one
	 */
	public IResourceReader IResource_getResourceReader();

	/**
	 * @return a writer of the resources that stand beside this one
	 */
	public IResourceWriter IResource_getResourceWriter();
}
