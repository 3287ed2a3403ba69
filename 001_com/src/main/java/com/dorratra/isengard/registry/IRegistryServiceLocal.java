package com.dorratra.isengard.registry;

import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * A registry that only the local hub uses.
 */
public interface IRegistryServiceLocal {
	public void addEntry(DirectoryPath path, RegistryEntry entry) throws EntryAlreadyExistsException;

	public void deleteEntry(DirectoryPath path) throws InvalidPathException;

	public RegistryEntry getEntry(DirectoryPath path) throws InvalidPathException, EntryNotFoundException;

	/**
	 * @return the paths of the entries right below the path
	 */
	public String[] getSubDirectories(DirectoryPath path) throws InvalidPathException;
}
