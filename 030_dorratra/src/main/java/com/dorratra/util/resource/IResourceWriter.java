package com.dorratra.util.resource;

import java.io.OutputStream;

/**
 * Writes named resources relative to a base, such as the directory of the agent profile.
 */
public interface IResourceWriter
{
	/**
	 * @return a stream that replaces the contents of the named resource
	 */
	public OutputStream IResourceWriter_getResource(String name) throws InvalidResourceException;

	/**
	 * @return the full location that the name stands for; an absolute name stays as it is
	 */
	public String IResourceWriter_getResourceLocation(String name) throws InvalidResourceException;
}
