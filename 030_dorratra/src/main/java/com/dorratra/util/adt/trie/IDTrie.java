package com.dorratra.util.adt.trie;

import com.dorratra.util.adt.primitive.CharObjMapEntry;
import com.dorratra.util.adt.primitive.IntObjHashMap;
import com.dorratra.util.adt.primitive.PrimitiveCharObjMap;
import com.dorratra.util.adt.primitive.PrimitiveIntObjMap;
import com.dorratra.util.adt.primitive.Synchronizer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of trie using String data, and returning index IDs as reference to word content.
 */
public class IDTrie {

    /**
     * The root's character (char) 0 is never part of a word: getWord appends it last and drops it.
     * The root itself is never removed, only its children map.
     */
    private ParentReferencingIntegerIdentifiedTrieNode root = new ParentReferencingIntegerIdentifiedTrieNode((char) 0, null);
    private PrimitiveIntObjMap<ParentReferencingIntegerIdentifiedTrieNode> reverseIndex = new IntObjHashMap<ParentReferencingIntegerIdentifiedTrieNode>();
	private int memberCount;
    private final AtomicInteger id;
	
	private final boolean synch;

    /**
     * Simple constructor, instantiates a new instance of IDTrie.
     */
    public IDTrie()
    {
    	memberCount = 0;
    	// IDs start at 1 because the counter is incremented before use. 0 is reserved to mean that
    	// no word ends at a node.
    	id = new AtomicInteger(0);
    	synch = false;
    }

    /**
     * Simple constructor, instantiates a new instance of IDTrie.
     * This constructor creates synchronized collections.
     */
    public IDTrie(boolean synch)
    {
    	if (synch) { //need to make synch map for reverse indexes
    		// Field initializers run before this body, so this wraps the plain map created above.
    		// Only the reverse index and the child maps created later are synchronized;
    		// memberCount stays a plain int.
    		reverseIndex = Synchronizer.synchronizedPrimitiveIntObjMap(reverseIndex);
    	}
    	this.memberCount = 0;
    	this.id = new AtomicInteger(0);
    	this.synch = synch;
    }

    /**
     * Return the root node for this IDTrie. Assume this node is just empty and thrown away, as it exists only for traversal.
     * @return root of the trie
     */
    public ParentReferencingIntegerIdentifiedTrieNode getRoot()
    {
        return root;
    }

    /**
     * Return the number of entries present in this trie.
     * @return number of word the trie has entries
     */
    public int getMemberCount()
    {
        return memberCount;
    }

    /**
     * Insert a new word if word does not exist already.
     * @param word word to insert
     * @return the ID for the word inserted
     */
    public int insert(String word)
    {
        ParentReferencingIntegerIdentifiedTrieNode current = root;
        // A null word throws NullPointerException here. The empty word marks the root itself as
        // end of word.
        final int n = word.length();

        for (int i = 0; i < n; i++)
        {
            char temp = word.charAt(i);
            // Child maps are created lazily along the path. The synch flag only takes effect for
            // maps created now.
            PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> children = current.getChildrenForInsert(this.synch);
			
			// Is there currently a node for the character? If not, create one, otherwise get that node.
            ParentReferencingIntegerIdentifiedTrieNode parent = current;
            current = children.get(temp);
            if (current == null) {
				current = new ParentReferencingIntegerIdentifiedTrieNode(temp, parent);
            	children.put(temp, current);
			}
        }

        // A word that is already present keeps its existing ID and the member count is unchanged,
        // so repeated inserts return the same ID.
        if (!current.isEndOfWord()) {
        	// IDs are never reused: deleting a word clears its node's ID but does not roll back
        	// the counter.
        	final int newId = this.id.incrementAndGet();
        	current.setEndOfWord(newId);

            // insert into reverse index (id -> node)
			reverseIndex.put(newId, current);

			memberCount++;
		}

        return current.getId();
    }

    /**
     * Delete an entry from the trie, if present.
     * @param word delete a word from the trie
     * @return boolean is trie empty (for any ancestral traversal case)
     */
    public boolean deleteEntry(String word)
    {
        return delete(root, word, 0);
    }

    /**
     * Use Recursive style to quickly trace down tree and delete if not needed.
     * @param current current node in trie
     * @param word word to find and delete in tree
     * @param index index of current location of string
     * @return whether the current node has no children left and may be removed
     */
    private boolean delete(ParentReferencingIntegerIdentifiedTrieNode current, String word, int index)
    {
		PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> children = current.getChildren();

        if (index == word.length())
        {
            // The path exists but no word ends here (it is only a prefix), so nothing is changed.
            if (!current.isEndOfWord()) {
                return false;
            }

            reverseIndex.remove(current.getId());

            current.setEndOfWord(0);
            memberCount--;

            // True tells the caller to unlink this node. A node with children stays, because it
            // lies on the path of longer words.
            return (children == null || children.isEmpty()); // if no children, then the current node can be removed
        }

        if(children == null) {
        	return false; //No children so cannot be deleted
		}

        char temp = word.charAt(index);
		ParentReferencingIntegerIdentifiedTrieNode child = children.get(temp);
        if (child == null)
        {
            return false;
        }

        // Example: with "a" and "ab" stored, deleting "ab" unlinks b and nulls a's child map. The
        // node a itself stays because it still ends "a".
        boolean shouldDeleteCurrentNode = delete(child, word, index + 1) && !child.isEndOfWord();

        if (shouldDeleteCurrentNode)
        {
			children.remove(temp);

            //If the map is now empty then delete it, otherwise the node still needs it to provide the list of children.
            if (children.isEmpty()) {
				// Emptied maps are set to null so that a null map always means a leaf, which
				// getID, isEmpty and mergeTries test for.
				current.setChildrenToNull();
				return true;
			}
        }

        // Siblings remain, so ancestors must keep their links.
        return false;
    }

    /**
     * Check if word is present in the trie model, return true if found
     * @param word the word to check for
     */
    public boolean contains(String word)
    {
        // Relies on 0 never being a word ID.
        if (this.getID(word) != 0) return true;
        return false;
    }

    /**
     * Check if word is present in the trie model, return ID if found, otherwise 0
     * @param word the word to check for
     */
	public int getID(String word)
    {
        ParentReferencingIntegerIdentifiedTrieNode current = root;

        for (int i = 0; i < word.length(); i++) {
            final PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> children = current.getChildren();

			if (children == null) {
				return 0;
			}

            final char temp = word.charAt(i);
            current = children.get(temp);
            if (current == null) {
				return 0;
			}
        }

        // Returns 0 when the path exists but ends at a prefix node where no word ends.
        return current.getId();
    }

    /**
     * Rebuild the word for an ID by walking up the parents; the root character is dropped.
     * @param id the ID of the word
     * @return the word, or null if the ID is unknown
     */
    public String getWord(int id) {
        if(reverseIndex.containsKey(id)) {
        	ParentReferencingIntegerIdentifiedTrieNode node = reverseIndex.get(id);
        	StringBuilder builder = new StringBuilder();
        	
        	while (node != null) {
        		builder.append(node.getThisCharacter());
        		node = node.getParent();
			}
        	
        	// Example: for "ab" the walk appends b, a, then the root's (char) 0. Reversed that is
        	// "\0ab", and substring(1) gives "ab".
        	return builder.reverse().substring(1);
		}
        else {
			return null;
		}
    }

    /**
     * Check if the trie is empty.
     */
    public boolean isEmpty()
    {
        // Only the root's children are tested, so a word ending at the root itself (the empty
        // word) does not make the trie non-empty.
        if(root.getChildren() == null) {
        	return true;
		}

		return false;
    }
    
    public void merge(IDTrie other) {
    	mergeTries(this.getRoot(), other.getRoot());
    	// Words copied from other get fresh IDs from this trie's counter and are not counted
    	// inside mergeTries. This sum counts them, and mergeTries has already subtracted one for
    	// each word present in both. Example: {a,b} merged with {b,c} gives 2 - 1 + 2 = 3.
    	this.memberCount += other.getMemberCount();
	}
    
    private void mergeTries(ParentReferencingIntegerIdentifiedTrieNode thisTrie, ParentReferencingIntegerIdentifiedTrieNode otherTrie) {

    	if (otherTrie.isEndOfWord()) { //node is end of word so need to merge in to this too.
    		if (thisTrie.isEndOfWord()) {
    			//no need to merge as current IDTrie already contains the word, so it is not counted twice
    			this.memberCount--;
    		} else {
    			//mark the node as end of word in this trie with a new ID
            	final int newId = this.id.incrementAndGet();
            	thisTrie.setEndOfWord(newId);
    			reverseIndex.put(newId, thisTrie);
    		}
    	}

		if (otherTrie.getChildren() == null) { //no children to merge.
			return;
		}

        if (thisTrie.getChildren() == null) { //none existing children so just copy the children from other tree to this one.
            PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> thisMap = thisTrie.getChildrenForInsert(this.synch);
            // When other's map is a wrapper made by the one-argument factory, its mutex is the map
            // itself, so this lock also blocks that map's own methods during iteration.
            synchronized (otherTrie.getChildren()) {
                for (CharObjMapEntry<ParentReferencingIntegerIdentifiedTrieNode> entry : otherTrie.getChildren()) {
                    // The copy constructor deep copies the subtree, so other is left unchanged and
                    // the copied nodes point to parents in this trie.
                    thisMap.put(entry.getKey(), new ParentReferencingIntegerIdentifiedTrieNode(entry.getValue(), thisTrie, this.id, this.reverseIndex, this.synch));
                }
            }
        } else {
            PrimitiveCharObjMap<ParentReferencingIntegerIdentifiedTrieNode> thisChildren = thisTrie.getChildren();
            synchronized (otherTrie.getChildren()) {
                for (CharObjMapEntry<ParentReferencingIntegerIdentifiedTrieNode> entry : otherTrie.getChildren()) {
                    if (thisChildren.containsKey(entry.getKey())) { //same character present, so merge the subtrees
                        mergeTries(thisChildren.get(entry.getKey()), entry.getValue());
                    } else { //nothing like it so just add it in.
                        thisChildren.put(entry.getKey(), new ParentReferencingIntegerIdentifiedTrieNode(entry.getValue(), thisTrie, this.id, this.reverseIndex, this.synch));
                    }
                }
            }
        }
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IDTrie idTrie = (IDTrie) o;

		if (memberCount != idTrie.memberCount) return false;
		if (!root.equals(idTrie.root)) return false;
		if (!reverseIndex.equals(idTrie.reverseIndex)) return false;
		return id.get() == idTrie.id.get();
	}

	@Override
	public int hashCode() {
		int result = root.hashCode();
		result = 31 * result + reverseIndex.hashCode();
		result = 31 * result + memberCount;
		result = 31 * result + id.get();
		return result;
	}

}
