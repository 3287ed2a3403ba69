package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;

/**
 * 
 * key class contains the original key, derived group from the key and the key that was renamed from.
 * Key class has information about how profile entries have been modified from the previous version of the profile.
 * 
 */
public class Key implements IMetadataEntry {
    private String fKey;
    private String fGroup;
    
    private String fRenamedFrom;
    
    /**
     * A null key throws NullPointerException in parseGroup.
     */
    public Key(String key){
    	fKey = key;
    	fGroup = parseGroup(key);
    }
    
    public Key(String key, String renamedFrom){
    	fKey = key;
    	fGroup = parseGroup(key);
    	fRenamedFrom = renamedFrom;
    }
    
    /**
     * checks if the profile key was renamed when compared to the previous version of the profile. 
     * @return  boolean for whether the key was renamed
     */
    public boolean isKeyRenamed(){
    	return fRenamedFrom != null;
    }
    
    /**
     * gets the old profile key name
     * @return old key name
     */
    public String getRenamedKey(){
		return fRenamedFrom;
	}

	/*
     * Parse the group name from the key name
     */
    private String parseGroup(String key){
    	// The group is the key without its last segment, or without its last two when the last is
    	// one character. For example, "a.b.c" gives "a.b", "a.b.c.1" gives "a.b", "a.1" gives "a",
    	// and "abc" gives "abc".
    	String group = key;
    	int index = key.lastIndexOf('.');
    	// A dot at position 0 does not split, so ".x" stays ".x".
    	if(index > 0){
			String last = key.substring(index + 1);
			if(last.length() == 1){
				String temp = key.substring(0, index);
				if(temp.lastIndexOf('.') > 0)
					index = temp.lastIndexOf('.');
			}
			group = key.substring(0, index);
		}
    	return group;
    }
    
    /*
     * get the key name
     */
    public String getKey(){
    	return fKey;
    }
    
    /*
     * get the group name for the key
     */
    public String getGroup(){
    	return fGroup;
    }
    
    /**
     * Hashcode method based on the key
     */
    @Override
    public int hashCode() {
        int result = 17;
        int hash = (fKey == null) ? 0 : fKey.hashCode();
        result = (31 * result + hash);
        return result;
    }

    /**
     * Overriding equals method to compare two key instances.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
        	return true;
    	boolean retValue = false;
    	
        if (obj instanceof Key) {
        	Key otherObj = ((Key)obj);
        	
        	// Only the key is compared; the group and the renamed-from name are ignored. A null
        	// key equals only itself.
        	if( fKey != null && fKey.equals(otherObj.fKey))
        	{
        		retValue = true;
        	}
        }
        return retValue;
    }
    
    /**
     * Method to return string description of entry, useful for debugging.
     */
    @Override
    public String toString() {
    	StringBuilder strBldr = new StringBuilder("Class: Key");
    	strBldr.append("\n\tKey:   "+ fKey);
    	strBldr.append("\n\tGroup: " + fGroup);
    	return strBldr.toString();
    }
}
