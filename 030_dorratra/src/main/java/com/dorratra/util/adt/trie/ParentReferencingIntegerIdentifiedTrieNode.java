package com.dorratra.util.adt.trie;

import com.dorratra.util.adt.primitive.CharObjHashMap;
import com.dorratra.util.adt.primitive.CharObjMapEntry;
import com.dorratra.util.adt.primitive.PrimitiveCharObjMap;
import com.dorratra.util.adt.primitive.PrimitiveIntObjMap;
import com.dorratra.util.adt.primitive.Synchronizer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implement basic trie node with parent reference for ascending traversal
 */
public class ParentReferencingIntegerIdentifiedTrieNode {

    private char thisCharacter;

    /**
     * Null only for a root; getWord stops walking at the first null parent.
     */
    private ParentReferencingIntegerIdentifiedTrieNode parent;

	/**
	 * 0 means no word ends here. IDTrie hands out positive IDs, so any nonzero value marks an end
	 * of word.
	 */
	private int id;

    // Using HashMap for not assuming the valid characters. This would be then be character set or mapping values
	private PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> children;

    /**
     * Default constructor for a trie node
     * @param thisChar the character at this node position
     * @param parent the parent node or null
     */
    public ParentReferencingIntegerIdentifiedTrieNode(char thisChar, ParentReferencingIntegerIdentifiedTrieNode parent) {
        this.thisCharacter = thisChar;
        this.parent = parent;
        this.id = 0;
        this.children = null;
    }

    /**
     * Get the character at the current node
     * @return character/value for this node
     */
    public char getThisCharacter()
    {
        return thisCharacter;
    }

    /**
     * Get the parent node of the current node.
     * @return parent node if not root, otherwise null
     */
    public ParentReferencingIntegerIdentifiedTrieNode getParent()
    {
        return parent;
    }

    /**
     * Get the ID for the node (as test for end of word)
     */
    public int getId() {
        return this.id;
    }

	/**
     * Get the map of children
     * @return map of characters to TrieNodes.
     */
	public PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> getChildren()
    {
        return children;
    }

	/**
     * Get the map of children or create one and return for inserts or mutation actions
     * @return map of characters to TrieNodes.
     */
	public PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> getChildrenForInsert(boolean synch)
    {
        // The synch flag is honoured only when the map is created. An existing map is returned as
        // it is, whatever flag is passed.
        if (children == null) {
			children = new CharObjHashMap<ParentReferencingIntegerIdentifiedTrieNode>();

			if (synch) {
				children = Synchronizer.synchronizedPrimitiveCharObjMap(children);
			}
		}

        return children;
    }

    /**
     * Check if this node is the last character of the word
     */
    public boolean isEndOfWord() {
        if (id != 0) {
            return true;
        }

        return false;
    }

    /**
     * Set the end of word indicator for this node in the tree, using the word's ID (0 clears it)
     */
    public void setEndOfWord(int id)
    {
        this.id = id;
    }

    /**
     * Set children to null to indicate there are none present
     */
    public void setChildrenToNull()
    {
        // Call this only once the map is empty, since any nodes still in it become unreachable.
        this.children = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParentReferencingIntegerIdentifiedTrieNode that = (ParentReferencingIntegerIdentifiedTrieNode) o;

        if (thisCharacter != that.thisCharacter) return false;
        if (id != that.id) return false;
        if (!sameAncestors(parent, that.parent)) return false;
        return children != null ? children.equals(that.children) : that.children == null;
    }

    @Override
    public int hashCode() {
        int result = (int) thisCharacter;
        result = 31 * result + ancestorsHash(parent);
        result = 31 * result + id;
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }

    /**
     * Compare two ancestor chains by character and ID only, walking upwards.
     */
    private static boolean sameAncestors(ParentReferencingIntegerIdentifiedTrieNode a, ParentReferencingIntegerIdentifiedTrieNode b) {
        while (a != null && b != null) {
            if (a.thisCharacter != b.thisCharacter || a.id != b.id) return false;
            a = a.parent;
            b = b.parent;
        }
        return a == b;
    }

    /**
     * Hash an ancestor chain by character and ID only, walking upwards.
     */
    private static int ancestorsHash(ParentReferencingIntegerIdentifiedTrieNode n) {
        int h = 0;
        for (; n != null; n = n.parent) {
            h = 31 * (31 * h + (int) n.thisCharacter) + n.id;
        }
        return h;
    }

    /**
     * Deep copy of another node and its subtree under a new parent, giving each end of word
     * a new ID from the seed and registering it in the reverse index.
     */
    public ParentReferencingIntegerIdentifiedTrieNode(ParentReferencingIntegerIdentifiedTrieNode other, ParentReferencingIntegerIdentifiedTrieNode newParent, AtomicInteger seed, PrimitiveIntObjMap<ParentReferencingIntegerIdentifiedTrieNode> reverseIndex, boolean synch) {
        this.thisCharacter = other.getThisCharacter();
        this.parent = newParent;
        this.id = 0;

        if (other.isEndOfWord()) {
            // The ID is assigned before the children are copied, so IDs are handed out in
            // preorder. Example: copying a with child b, both ending words, with seed at 5 gives a
            // 6 and b 7.
            this.id = seed.incrementAndGet();
            // Registered under the new ID, so getWord on it walks up through newParent in the
            // receiving trie.
            reverseIndex.put(this.id, this);
        }

        if(other.getChildren() == null) {
            this.children = null;
            return;
        }

        this.children = new CharObjHashMap<ParentReferencingIntegerIdentifiedTrieNode>();

        // Same rule as getChildrenForInsert: the copied maps are synchronized exactly when the
        // receiving trie is.
        if (synch) {
            this.children = Synchronizer.synchronizedPrimitiveCharObjMap(this.children);
        }

        // Locking the source map matches the lock of a wrapper built with the one-argument
        // factory, whose mutex is the map itself. Recursion depth grows with the longest word in
        // the subtree.
        synchronized (other.getChildren()) {
            for (CharObjMapEntry<ParentReferencingIntegerIdentifiedTrieNode> entry : other.getChildren()) {
                this.children.put(entry.getKey(), new ParentReferencingIntegerIdentifiedTrieNode(entry.getValue(), this, seed, reverseIndex, synch));
            }
        }
    }
}
