package com.dorratra.util.adt.trie;

import com.dorratra.util.adt.primitive.CharObjMapEntry;
import com.dorratra.util.adt.primitive.PrimitiveCharObjMap;

/**
 * A trie of String words. Subclasses may normalize the words before they reach these methods.
 */
public class Trie {

	private final TrieNode root = new TrieNode();
	private int memberCount;

	public Trie() {
		memberCount = 0;
	}

	/**
	 * Return the root node. It holds no character and exists only for traversal.
	 */
	public TrieNode getRoot() {
		return root;
	}

	/**
	 * Return the number of words present in this trie.
	 */
	public int getMemberCount() {
		return memberCount;
	}

	/**
	 * Insert a word if it is not present already.
	 */
	public void insert(String word) {
		TrieNode current = root;
		for (int i = 0; i < word.length(); i++) {
			char temp = word.charAt(i);
			PrimitiveCharObjMap<TrieNode> children = current.getChildrenForInsert();
			TrieNode child = children.get(temp);
			if (child == null) {
				child = new TrieNode();
				children.put(temp, child);
			}
			current = child;
		}
		if (!current.isEndOfWord()) {
			current.setEndOfWord(true);
			memberCount++;
		}
	}

	/**
	 * Delete a word from the trie, if present, and unlink the nodes only it used.
	 * @return whether the root is left without children
	 */
	public boolean deleteEntry(String word) {
		return delete(root, word, 0);
	}

	/**
	 * @return whether the current node has no children left and may be unlinked by its parent
	 */
	private boolean delete(TrieNode current, String word, int index) {
		PrimitiveCharObjMap<TrieNode> children = current.getChildren();
		if (index == word.length()) {
			if (!current.isEndOfWord()) {
				return false;
			}
			current.setEndOfWord(false);
			memberCount--;
			return children == null || children.isEmpty();
		}
		if (children == null) {
			return false;
		}
		char temp = word.charAt(index);
		TrieNode child = children.get(temp);
		if (child == null) {
			return false;
		}
		boolean shouldDeleteChild = delete(child, word, index + 1) && !child.isEndOfWord();
		if (shouldDeleteChild) {
			children.remove(temp);
			if (children.isEmpty()) {
				current.setChildrenToNull();
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the whole word is present.
	 */
	public boolean contains(String word) {
		TrieNode current = root;
		for (int i = 0; i < word.length(); i++) {
			PrimitiveCharObjMap<TrieNode> children = current.getChildren();
			if (children == null) {
				return false;
			}
			current = children.get(word.charAt(i));
			if (current == null) {
				return false;
			}
		}
		return current.isEndOfWord();
	}

	public boolean isEmpty() {
		return root.getChildren() == null && !root.isEndOfWord();
	}

	/**
	 * Add every word of other to this trie; other is left unchanged.
	 */
	public void merge(Trie other) {
		mergeNodes(root, other.getRoot());
	}

	private void mergeNodes(TrieNode thisNode, TrieNode otherNode) {
		if (otherNode.isEndOfWord() && !thisNode.isEndOfWord()) {
			thisNode.setEndOfWord(true);
			memberCount++;
		}
		if (otherNode.getChildren() == null) {
			return;
		}
		PrimitiveCharObjMap<TrieNode> thisChildren = thisNode.getChildrenForInsert();
		for (CharObjMapEntry<TrieNode> entry : otherNode.getChildren()) {
			TrieNode existing = thisChildren.get(entry.getKey());
			if (existing != null) {
				mergeNodes(existing, entry.getValue());
			} else {
				TrieNode copy = new TrieNode(entry.getValue());
				thisChildren.put(entry.getKey(), copy);
				memberCount += countWords(copy);
			}
		}
	}

	private static int countWords(TrieNode node) {
		int count = node.isEndOfWord() ? 1 : 0;
		if (node.getChildren() != null) {
			for (CharObjMapEntry<TrieNode> entry : node.getChildren()) {
				count += countWords(entry.getValue());
			}
		}
		return count;
	}
}
