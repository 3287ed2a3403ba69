package com.dorratra.util.adt.trie;

import com.dorratra.util.adt.primitive.CharObjHashMap;
import com.dorratra.util.adt.primitive.CharObjMapEntry;
import com.dorratra.util.adt.primitive.PrimitiveCharObjMap;

/**
 * A node of a {@link Trie}: an end-of-word flag and the map of child nodes by character.
 */
public class TrieNode {

	private boolean endOfWord;

	/**
	 * Null while the node has no children, so a null map always means a leaf.
	 */
	private PrimitiveCharObjMap<TrieNode> children;

	public TrieNode() {
		this.endOfWord = false;
		this.children = null;
	}

	/**
	 * Deep copy of another node and its subtree.
	 */
	public TrieNode(TrieNode other) {
		this.endOfWord = other.endOfWord;
		if (other.children != null) {
			this.children = new CharObjHashMap<TrieNode>();
			for (CharObjMapEntry<TrieNode> entry : other.children) {
				this.children.put(entry.getKey(), new TrieNode(entry.getValue()));
			}
		}
	}

	/**
	 * Get the map of children
	 * @return map of characters to TrieNodes, or null for a leaf.
	 */
	public PrimitiveCharObjMap<TrieNode> getChildren() {
		return children;
	}

	/**
	 * Get the map of children or create one for inserts
	 * @return map of characters to TrieNodes.
	 */
	public PrimitiveCharObjMap<TrieNode> getChildrenForInsert() {
		if (children == null) {
			children = new CharObjHashMap<TrieNode>();
		}
		return children;
	}

	/**
	 * Set children to null to indicate there are none present
	 */
	public void setChildrenToNull() {
		this.children = null;
	}

	/**
	 * Check if this node is the last character of a word
	 */
	public boolean isEndOfWord() {
		return endOfWord;
	}

	public void setEndOfWord(boolean endOfWord) {
		this.endOfWord = endOfWord;
	}
}
