/*
 * Keeps registry entries in an in-memory directory tree and serves adds, deletes, lookups and
 * sub-directory listings by walking that tree from its root. Each call turns the given
 * DirectoryPath into a new tokenizer that the root node follows down the path. Every public method
 * is synchronized on this instance, so changes and reads of the tree never interleave.
 */
package com.dorratra.isengard.registry;

import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.DirectoryPathTokenizer;
import com.dorratra.isengard.util.tree.DirectoryTreeNode;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

import java.util.LinkedList;

public class RegistryServiceLocal implements IRegistryServiceLocal
{

	private DirectoryTreeNode fTreeRoot;

	public RegistryServiceLocal()
	{
		fTreeRoot = new DirectoryTreeNode(null, "", null);
	}

	public synchronized void addEntry(DirectoryPath path, RegistryEntry entry)
			throws EntryAlreadyExistsException
	{
		DirectoryPathTokenizer pathTokenizer = new DirectoryPathTokenizer(path);
		fTreeRoot.addIfNotExists(pathTokenizer, entry);
	}

	public synchronized void deleteEntry(DirectoryPath path) throws InvalidPathException
	{
		DirectoryPathTokenizer pathTokenizer = new DirectoryPathTokenizer(path);
		fTreeRoot.deleteEntry(pathTokenizer);
	}

	public synchronized RegistryEntry getEntry(DirectoryPath path) throws InvalidPathException,
			EntryNotFoundException
	{
		DirectoryPathTokenizer pathTokenizer = new DirectoryPathTokenizer(path);
		// The cast holds because addEntry is this class's only way to put entries into the tree,
		// and it takes only RegistryEntry.
		return (RegistryEntry) fTreeRoot.getEntry(pathTokenizer);
	}

	public synchronized String[] getSubDirectories(DirectoryPath path) throws InvalidPathException
	{
		DirectoryPathTokenizer pathTokenizer = new DirectoryPathTokenizer(path);
		LinkedList<String> results = new LinkedList<String>();

		DirectoryTreeNode.DirectoryTreeIterator iterator = fTreeRoot.getSubDirectoryIterator(pathTokenizer);
		while (iterator.hasNext())
		{
			DirectoryPathAndEntry entry = iterator.next();
			// Only each child's path string is kept. The sized toArray call yields an empty array
			// when the path has no sub-directories.
			results.add(entry.getPath().getPathString());
		}
		return results.toArray(new String[results.size()]);
	}
}
