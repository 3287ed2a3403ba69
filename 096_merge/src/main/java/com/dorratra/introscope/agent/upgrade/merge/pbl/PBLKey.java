package com.dorratra.introscope.agent.upgrade.merge.pbl;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.Line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * PBLKey class represents an entry in PBL files. For example, PBD_foo is an entry found in a PBL file.
 * 
 */
public class PBLKey implements IMetadataEntry {
    //The entry text of the PBL line.
    private  String fKey;
    
    /**
     * true if the line containing the key has been commented out.
     */
    private  boolean fCommented;
    
    /**
     * List containing the comments associated with the entry
     */
    private   List<Line> fComments;
    
    /**
     * Copies each non-null comment, so later changes to the caller's list do not affect this key.
     * A null list throws NullPointerException.
     */
    public  PBLKey(String key, boolean commented, List<Line> comments)
    {
    	fKey = key;
    	fCommented = commented;
    	fComments = new ArrayList<Line>();
    	addComment(comments);
    }
    
    public  String getKey()
    {
    	return fKey;
    }
    
    public  boolean isCommented()
    {
    	return fCommented;
    }
    
    private  void addComment(List<Line> otherCommentList)
    {
    	for (Line aLine : otherCommentList) 
    	{
    		if( aLine != null)
    		{
	    		Line line = new Line(aLine.getContent(), aLine.getIndex());
	    		fComments.add(line);
    		}
    	}
    }
    
    public  List<Line> getComments()
    {
    	// This is a read-only view, so callers cannot change the stored comments.
    	return Collections.unmodifiableList(fComments);
    }
    
    /**
     * Hashcode method based on the key
     */
    @Override
    public int hashCode() 
    {
        // The hash uses only the key while equals also checks the commented flag. Equal keys
        // therefore still hash alike, which keeps hashed collections consistent.
        int result = 17;
        int hash = (fKey == null) ? 0 : fKey.hashCode();
        result = (31 * result + hash);
        return result;
    }

    /**
     * Overriding equals method to compare two PBLKey instances.
     */
    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj)
        	return true;
    	boolean retValue = false;
    	
        if (obj instanceof PBLKey)  
        {
        	PBLKey otherObj = ((PBLKey)obj);
        	
        	// With a null key, an instance equals only itself. "a" commented and "a" uncommented
        	// are not equal.
        	if( fKey != null && fKey.equals(otherObj.fKey) && fCommented == otherObj.fCommented)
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
    public String toString() 
    {
    	StringBuilder strBldr = new StringBuilder("Class: PBLKey");
    	// The commented flag and the comments are not shown.
    	strBldr.append("\n\tPBLKey:   "+ fKey);    	
    	return strBldr.toString();
    }
}
