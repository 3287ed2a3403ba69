package com.dorratra.util.adt.trie;

import com.dorratra.util.adt.primitive.PrimitiveCharObjMap;

/**
 * This trie is used for determining if a class or package name
 * matches one of the stored package prefixes.
 */
public class PackagePrefixMatchingTrie extends Trie {
	
    /**
     * "foo.a.*" becomes "foo/a". Dots turn into slashes, then one trailing '*' and then one
     * trailing '/' are removed.
     */
    private String normalizePackagePrefix(String prefix) {
    	if(prefix.contains(".")) {
    		prefix = prefix.replace('.', '/');
    	}
    	
    	//a trailing package wildcard, e.g. foo/a/*, is trimmed
    	if(prefix.endsWith("*")) {
    		prefix = prefix.substring(0, prefix.length() - 1);
    	}
    	
    	//drop a trailing '/' so that foo/a/ and foo/a are stored alike
    	if(prefix.endsWith("/")) {
    		prefix = prefix.substring(0, prefix.length() - 1);
    	}
    	
    	return prefix;
    }
    
	@Override
	public void insert(String packagePrefix) {
		if(packagePrefix == null) {
			return;
		}
		// Insert, delete and lookup all normalize the same way, so dotted and slashed forms reach
		// the same entry.
		packagePrefix = normalizePackagePrefix(packagePrefix);
		
		super.insert(packagePrefix);
	}
	
	public boolean deleteEntry(String packagePrefix) {
		if(packagePrefix == null) {
			return false;
		}
		
		packagePrefix = normalizePackagePrefix(packagePrefix);
		return super.deleteEntry(packagePrefix);
	}
	
	@Override
	public boolean contains(String packagePrefix) {
		if(packagePrefix == null) {
			return false;
		}
		packagePrefix = normalizePackagePrefix(packagePrefix);
		return super.contains(packagePrefix);
	}
	
	@Override
	public void merge(Trie other) {
		
		super.merge(other);
	}
	
	
	/**
	 * 
	 * @param classOrPackageName
	 * @return true iff we have a prefix match against our stored prefixes for the given className or package name
	 */
	public boolean matchesStoredPackagePrefixes(String classOrPackageName) {
		if(classOrPackageName == null) {
			return false;
		}
		//normalized without trailing wildcard '*' since stored prefixes exclude it
		classOrPackageName = normalizePackagePrefix(classOrPackageName);
		
		TrieNode current = getRoot();
		
		// Records whether the character just matched completed a stored prefix.
		boolean wasPreviousEndOfWord = false;
		
		for (int i = 0; i < classOrPackageName.length(); i++) {
			/*
			 * we walk the trie to check a prefix match, e.g. foo/baz/Bar.class would match prefix foo/baz  
			 */
			char temp = classOrPackageName.charAt(i);
			
			// A prefix only counts when the name reaches a package boundary right after it. With
			// "foo/baz" stored, "foo/baz/Bar" matches, but "foo/bazz/Bar" does not.
			if(temp == '/' && wasPreviousEndOfWord) {
				//a stored prefix ended right at a package boundary
				return true;
			}
			
			PrimitiveCharObjMap<TrieNode> children = current.getChildren();
			// A leaf node has no children map, so the name runs past every stored entry.
			if(children == null) {
				return false;
			}
			current = children.get(temp);
			
			//couldn't continue to match this path
			if(current == null) {
				return false;
			}
			
			//means we matched a package prefix up to the full package part
			if(temp == '/' && current.isEndOfWord()) {
				return true; 
			}
			
			wasPreviousEndOfWord = current.isEndOfWord();
		}
		//the whole name matched a stored prefix exactly
		return current.isEndOfWord();
	}
	
}
