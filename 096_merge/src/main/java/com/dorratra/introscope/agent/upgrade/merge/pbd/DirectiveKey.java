/*
 * Metadata entry for a PBD file that pairs a key string with an insertion-ordered set of directive
 * values. Equality and hashing use only the key, so two entries with the same key but different
 * value sets are equal and collapse into one in hash-based collections. An entry with a null key
 * equals only itself, and every null-key entry hashes to 31 * 17 = 527.
 */
package com.dorratra.introscope.agent.upgrade.merge.pbd;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A key for a PBD meta file.
 */
public class DirectiveKey implements IMetadataEntry {

	private String fKey;
	private Set<DirectiveValue> fValueSet = new LinkedHashSet<DirectiveValue>();

	public DirectiveKey(String key) {
		this.fKey = key;
	}

	@Override
	public String getKey() {
		return this.fKey;
	}

	/**
	 * Stores the given set itself, so later add calls also change the caller's set.
	 */
	public void setValueSet(Set<DirectiveValue> valueSet){
		this.fValueSet = valueSet;
	}

	public Set<DirectiveValue> getValueSet(){
		return this.fValueSet;
	}
	public boolean hasValue(DirectiveValue dValue){
		if(this.fValueSet.contains(dValue)){
			return true;
		}
		return false;
	}

	public void add(DirectiveValue value){
		this.fValueSet.add(value);
	}

	@Override
	public int hashCode() {
		final int result = 17;
		int hash = this.fKey == null ? 0 : this.fKey.hashCode();
		return 31 * result + hash;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retValue = false;
		if (this == obj) {
			retValue = true;
		} else if (obj instanceof DirectiveKey) {
			final DirectiveKey otherObj = (DirectiveKey) obj;
			if ((this.fKey != null) && (this.fKey.equals(otherObj.fKey))) {
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		final StringBuilder strBldr = new StringBuilder("Class: DirectiveKey");
		strBldr.append("\n\tKey:   " + this.fKey);
		return strBldr.toString();
	}
}
