/*
 * Signals that unmonitored component groups overlap, carrying their IDs in a list. Externalization
 * writes and reads only that list, and readers get it back through a read-only view.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.id.ESEUnmonitoredComponentGroupID;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.List;

/**
 * Raised when two or more unmonitored component groups overlap each other.
 */
public class OverlappedUMCGDescriptorException extends ESEDescriptorException implements Externalizable{
    
    private static final long serialVersionUID = 1L;
    
    List<ESEUnmonitoredComponentGroupID> fUMCGroups;
    
    /**
     * Public no-argument constructor needed by Externalizable; the list stays null until
     * readExternal fills it.
     */
    public OverlappedUMCGDescriptorException() {
        super( new SimpleLocalizableMessage( "Descriptor_Error" ) );
    }

    public OverlappedUMCGDescriptorException( List<ESEUnmonitoredComponentGroupID> overLappedGroups) {
        super( new SimpleLocalizableMessage( "Descriptor_Error" ) );
        // The caller's list is kept as is, not copied, so later changes to it show through.
        this.fUMCGroups = overLappedGroups;
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        this.fUMCGroups= (List<ESEUnmonitoredComponentGroupID>)in.readObject();
    }

    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeObject(this.fUMCGroups);
    }
    
    /**
     * Callers cannot modify the returned view, but it still reflects the stored list.
     */
    public List<ESEUnmonitoredComponentGroupID> getOverLapGroups(){
    	return Collections.unmodifiableList(fUMCGroups);
    }
}
