package com.dorratra.util.resource;

import java.io.InputStream;

/**
 * Reads named resources relative to a base, such as the directory of the agent profile.
 */
public interface IResourceReader
{
	public InputStream IResourceReader_getResource(String name) throws InvalidResourceException;

	/**
	 * @return the full location that the name stands for; an absolute name stays as it is
	 */
	public String IResourceReader_getResourceLocation(String name) throws InvalidResourceException;

	/**
	 * @return true if the resource is read in the platform's encoding rather than in UTF-8
	 */
	public boolean IResourceReader_isPlatformSpecific(String name);

	/**
	 * @return true if the name stands for a list of resources, such as a directory
	 */
	public boolean IResourceReader_supportsResourceLists(String name);

	/**
	 * @return the names of the resources in the list, relative to the list; null if it can't be
	 *         read
	 */
	public String[] IResourceReader_getResourceList(String name) throws InvalidResourceException;

	/**
	 * @return a reader whose names are relative to the named resource list, or to the place of
	 *         the named resource
	 */
	public IResourceReader IResourceReader_getResourceReader(String name) throws InvalidResourceException;
}
