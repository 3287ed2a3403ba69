package com.dorratra.introscope.spec.server.beans.systemmodel;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * Bean describing a system model boundary element of blame.  This is based on a concept where
 * all incoming and outgoing parameters are specified in order to for the same data point to be blames, in whole or part.
 */

public class BoundaryBlameData
	implements IConstructorExternalizable 
{
    private final String fSourcePathURL;
    private final String fTargetPathURL;
    private final Map fSourceProperties;
    private final Map fTargetProperties;
    private final int fHashcode;
    
    public BoundaryBlameData(
        final ObjectInput in 
    )
    throws java.io.IOException, ClassNotFoundException
    {
      // Reads the fields in exactly the order writeExternal writes them: source URL, source map,
      // target URL, target map. Both methods must change together.
      this( in.readUTF(), ( Map) in.readObject(), in.readUTF(), ( Map) in.readObject() );
    }
    
    public BoundaryBlameData(
        final String sourcePathURL,
        final Map sourceProperties,
        final String targetURL,
        final Map targetProperties) 
        {
            fSourcePathURL = sourcePathURL;
            fTargetPathURL = targetURL;
            fSourceProperties = sourceProperties;
            fTargetProperties = targetProperties;

            // Computed once from the two URLs joined. Properties never affect identity, in line
            // with equals. Joining can collide: "ab"+"c" and "a"+"bc" hash alike, which is allowed
            // because equals still tells them apart.
            fHashcode = ( sourcePathURL + targetURL  ).hashCode();
        }

    /**
     * Get the source path URL
     * 
     * @return source component representing agent name
     */
    
    public String getSourcePathURL() {
        return fSourcePathURL;
    }

    /**
     * Get the target path URL
     * 
     * @return target component representing received from agent name
     */
    
    public String getTargetPathURL() {
        return fTargetPathURL;
    }

    /**
     * Retrieve properties associated with the boundary source component 
     * @return properties of source component
     */
    
    public Map getSourceProperties() {
        return fSourceProperties;
    }

    /**
     * Retrieve properties associated with the boundary target
     * @return properties of target component
     */
    
    public Map getTargetProperties() {
        return fTargetProperties;
    }
    
    public boolean equals(
        final Object obj
    )
    {
        if( obj instanceof BoundaryBlameData ) 
        {
            final BoundaryBlameData myOther = ( BoundaryBlameData) obj;
            
            if( this.fSourcePathURL.equals( myOther.fSourcePathURL ) &&
               this.fTargetPathURL.equals( myOther.fTargetPathURL ) )
            	{
            					return true;
            	}
            else	{
            	return false;
            }
        }
	// For any other type this is Object identity, which cannot match here, so the result is false,
	// also for null.
	return super.equals( obj );
    }

    public int hashCode()
    {
        return fHashcode;
    }

    public String toString()
    {
        return fSourcePathURL + " called " + fTargetPathURL;
    }

    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // writeUTF accepts at most 65535 bytes of encoded text for each URL.
        out.writeUTF( fSourcePathURL );
        out.writeObject( fSourceProperties );
        out.writeUTF( fTargetPathURL );
        out.writeObject( fTargetProperties );
    }

}
