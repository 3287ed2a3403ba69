package com.dorratra.isengard.util.tree;

import com.dorratra.wilyassert.Assertion;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Title: DirectoryTreeNode.java
 *
 * @Description: A node in the directory tree.
 */
public class DirectoryTreeNode {

	/**
	 * @Title: DirectoryTreeNode.java
	 *
	 * @Description: Iterates through the directory tree.
	 */
	public static class DirectoryTreeIterator implements Iterator<DirectoryPathAndEntry> {
		/**
		 * Holds one child iterator per level being walked, with the deepest level on top.
		 */
		private Deque<Iterator<DirectoryTreeNode>> fIteratorStack;
		private boolean fNextIsPositioned;
		private final boolean fGoDeep;
		private DirectoryPathAndEntry fNextObject;
		
		/**
		 * Ctor.
		 * @param currentNode The current node to iterate through.
		 * @param goDeep Whether to recurse or not.
		 */
		private DirectoryTreeIterator(DirectoryTreeNode currentNode, boolean goDeep) {
			fGoDeep = goDeep;
			fNextIsPositioned = false;
			fNextObject = null;
			fIteratorStack = new ArrayDeque<Iterator<DirectoryTreeNode>>();
			fIteratorStack.push(currentNode.fChildren.values().iterator());
		}

		/**
		 * Positions the next object so that a call to hasNext() will
		 * return true.
		 */
		private void positionNext() {
			// No sense in positioning if its already positioned
			if (fNextIsPositioned) {
				return;
			}
			
			// Get the iterator. If we have no more sub nodes, then don't do anything
			if (fIteratorStack.isEmpty()) {
				return;
			}
			Iterator<DirectoryTreeNode> i = fIteratorStack.pop();

			// Position the iterator one level above the current one
			if (!i.hasNext()) {
				// This level is exhausted, so retry with the level below it on the stack.
				// Recursion depth is bounded by the stack size.
				positionNext();
				return;
			}
			DirectoryTreeNode node = i.next();
			
			// Add the children to the iterator stack if we are going deep only if we have children
			if (fGoDeep && !node.fChildren.isEmpty()) {
				// Pushed before the current iterator goes back on, so a node's children come out
				// before its next sibling. For root children a{b} and c this gives /a, /a/b, /c.
				// Sibling order follows ConcurrentHashMap iteration and is unspecified.
				fIteratorStack.push(node.fChildren.values().iterator());
			}
			
			// Push this iterator back onto the stack
			fIteratorStack.push(i);
			
			// Now make this the next object
			fNextObject = new DirectoryPathAndEntry(node.getPath(), node.fEntry);
			fNextIsPositioned = true;
		}

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			positionNext();
			// Null only once every level is exhausted, since otherwise positionNext always sets a
			// non-null object.
			if (fNextObject != null) {
				return true;
			}
			
			return false;
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		public DirectoryPathAndEntry next() {
			positionNext();
			
			// Return the next object
			DirectoryPathAndEntry result = fNextObject;
			
			// Unposition
			fNextIsPositioned = false;
			// Clearing both makes the following call advance to a new node.
			fNextObject = null;
			return result;
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			Assertion.wilyAssert(false, "Unsupported");
		}
	}
	
	private Map<String, DirectoryTreeNode> fChildren;
	private DirectoryTreeNode fParent;
	private String fName;
	private DirectoryEntry fEntry;
	
	/**
	 * Ctor.
	 * @param parent The parent.
	 * @param name The name of the node.
	 * @param entry The entry that is at this node.
	 */
	public DirectoryTreeNode(DirectoryTreeNode parent, String name, DirectoryEntry entry) {
		fParent = parent;
		fName = name;
		fEntry = entry;
		// A concurrent map, so its iterators do not throw ConcurrentModificationException while
		// children are added or removed.
		fChildren = new ConcurrentHashMap<String, DirectoryTreeNode>();
	}
	
	/**
	 * Gets the name of the node.
	 * @return The name of the node.
	 */
	public String getName() {
		return fName;
	}
	
	/**
	 * Gets the fully qualified path of the node.
	 * @return The node path.
	 */
	public String getPathString() {
		// If we are the root, then we have a path of ""
		if (fParent == null) {
			// The root contributes nothing, so a child a of the root yields "/a" and its child b
			// yields "/a/b".
			return "";
		}
		
		// Otherwise, create a path out of our sub-path plus our own directory
		return fParent.getPathString() + "/" + fName;
	}
	
	/**
	 * Gets the path of this node.
	 * @return The path.
	 */
	public DirectoryPath getPath() {
		return new DirectoryPath(getPathString());
	}
	
	/**
	 * Adds a child node in the directory.
	 * @param node The node.
	 * @throws NodeAlreadyExistsException The node already exists.
	 */
	public void addChild(DirectoryTreeNode node) throws NodeAlreadyExistsException {
		// A null node is ignored. A node with a null name passes the duplicate check but is never
		// stored.
		if (node == null) {
			return;
		}
		
		// Now get a sub node, or add our own child
		String nodeName = node.getName();
		
		// Locking the map makes the lookup and the put one step with respect to other addChild
		// calls.
		synchronized (fChildren) {
			// But if we have a node added already, then we have an error
			if (getChildNode(nodeName) != null) {
				throw new NodeAlreadyExistsException();
			}

			// Add the child unless its name is null
			if (nodeName != null) {
				fChildren.put(nodeName, node);
			}
		}
	}

	/**
	 * Gets a child.
	 * @param nodeName The name of the child.
	 * @return The node.
	 */
	private DirectoryTreeNode getChildNode(String nodeName) {
		return (nodeName != null) ? fChildren.get(nodeName) : null;
	}

	/**
	 * Fetches all the directory entries given a path.
	 * @param tokenizer The directory path tokenizer.
	 * @return The iterator.
	 * @throws InvalidPathException The path given is invalid.
	 */
	public DirectoryTreeIterator getSubDirectoryIterator(DirectoryPathTokenizer tokenizer) throws InvalidPathException {
		// Each level consumes one segment. When none remain, only this node's direct children are
		// iterated, not its descendants.
		if (tokenizer.hasNextPath()) {
			String nodeName = tokenizer.getNextPath();
			DirectoryTreeNode node = getChildNode(nodeName);
			if (node == null) {
				// The message names the first missing segment, e.g. "/a/x" when /a has no child x.
				throw new InvalidPathException(getPathString() + "/" + nodeName);
			}
			
			return node.getSubDirectoryIterator(tokenizer);			
		} else {
			return shallowIterator();
		}
	}
	
	/**
	 * Removes the path from the parent if we don't have any information or
	 * children.
	 */
	private void removePathFromParent() {
		// First, delete the path to this child if we have no children or information 
		if (fEntry == null && fChildren.isEmpty() && fParent != null) {
			// We must be needed to be removed
			if (fName != null) {
				// Unlinks this node, then has the parent check whether it is now empty too.
				// Pruning stops at the root, which has no parent.
				fParent.fChildren.remove(fName);
			}
			
			// Recursively do the same thing
			fParent.removePathFromParent();
		}
	}
	
	/**
	 * Determines if this tree contains the directory entry or not.
	 * @param tokenizer The directory vertex.
	 * @return The result.
	 */
	public boolean hasEntry(DirectoryPathTokenizer tokenizer) {
		if (tokenizer.hasNextPath()) {
			String nodeName = tokenizer.getNextPath();
			DirectoryTreeNode node = getChildNode(nodeName);
			if (node == null) {
				// A missing path gives false here, whereas getEntry and deleteEntry throw
				// InvalidPathException.
				return false;
			}
			return node.hasEntry(tokenizer);
		} else if (fEntry != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the directory entry associated with the given path.
	 * @param tokenizer The directory vertex.
	 * @return The directory entry.
	 * @throws InvalidPathException The path is invalid.
	 * @throws EntryNotFoundException The entry could not be found.
	 */
	public DirectoryEntry getEntry(DirectoryPathTokenizer tokenizer) throws InvalidPathException, EntryNotFoundException {
		if (tokenizer.hasNextPath()) {
			String nodeName = tokenizer.getNextPath();			
			DirectoryTreeNode node = getChildNode(nodeName);
			if (node == null) {
				throw new InvalidPathException(getPathString() + "/" + nodeName);
			}

			return node.getEntry(tokenizer);
		} else if (fEntry == null) {
			throw new EntryNotFoundException(getPathString());
		}
		
		return fEntry;
	}
	
	/**
	 * Deletes and gets the directory entry associated with the given path.
	 * @param tokenizer The directory vertex.
	 * @return The directory entry.
	 * @throws InvalidPathException The path is invalid.
	 */
	public DirectoryEntry deleteEntry(DirectoryPathTokenizer tokenizer) throws InvalidPathException {
		if (tokenizer.hasNextPath()) {
			String nodeName = tokenizer.getNextPath();
			DirectoryTreeNode node = getChildNode(nodeName);
			if (node == null) {
				throw new InvalidPathException(getPathString() + "/" + nodeName);
			}
			
			return node.deleteEntry(tokenizer);
		} else {
			// When the node exists but holds no entry, this returns null. The node and any
			// ancestors left empty are pruned.
			DirectoryEntry entry = fEntry;
			fEntry = null;
			removePathFromParent();
			return entry;
		}
	}

	/**
	 * Adds the directory entry associated with the given path if it doesn't
	 * exist already.
	 * @param tokenizer The directory vertex.
	 * @param entry The directory entry.
	 * @throws EntryAlreadyExistsException The entry already exists.
	 */
	public void addIfNotExists(DirectoryPathTokenizer tokenizer, DirectoryEntry entry) throws EntryAlreadyExistsException {
		if (tokenizer.hasNextPath()) {
			String nodeName = tokenizer.getNextPath();			
			DirectoryTreeNode node = getChildNode(nodeName);

			// Attempt to add the child, but don't worry if we already have one
			if (node == null) {
				// Intermediate nodes are created with no entry. deleteEntry prunes them once they
				// are empty.
				node = new DirectoryTreeNode(this, nodeName, null);
				try {
					addChild(node);
				} catch (NodeAlreadyExistsException naee) {
					// Another thread added this child first, so continue with that one
					node = getChildNode(nodeName);
				}
			}

			node.addIfNotExists(tokenizer, entry);
		} else {
			// Add the entry only if one isn't present
			if (fEntry != null) {
				// The existing entry is kept and reported in the exception.
				String path = getPathString();
				throw new EntryAlreadyExistsException(path, fEntry);
			}
			// A null entry may be stored here, and the node then counts as having no entry.
			fEntry = entry;
		}
	}

	/**
	 * Gets the directory tree iterator from this node.
	 * @return The iterator.
	 */
	public DirectoryTreeIterator iterator() {
		return new DirectoryTreeIterator(this, true);
	}

	/**
	 * Gets all the directory tree nodes.
	 * @return All the directory tree nodes.
	 */
	public Collection<DirectoryTreeNode> values() {
		// A live view of the children map, not a copy, so it reflects later adds and removes.
		return fChildren.values();
	}

	/**
	 * Gets the shallow iterator from this node.
	 * @return The shallow iterator.
	 */
	public DirectoryTreeIterator shallowIterator() {
		return new DirectoryTreeIterator(this, false);
	}

	/**
	 * Removes all children from this node.
	 */
	public void clear() {
		// Only the children are dropped; this node's own entry stays.
		fChildren.clear();
	}
}
