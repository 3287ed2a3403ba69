/*
 * Carries a construct ID, its descriptor and two flags, editable and effectively active, in a form
 * that can be externalized. writeExternal and readExternal move the four values in one fixed
 * order. Equality and hashing use the ID alone, while compareTo orders by descriptor name.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

/**
 * Externalizable copy of an ESE construct
 * 
 *
 */
@SuppressWarnings ( { "unchecked" , "rawtypes" } )
public class WireConstruct<I extends AESEConstructID, D extends IDescriptor> implements IConstruct<I, D>, Externalizable, Comparable {

	// Checked against the stream's class descriptor when an instance is read back.
	private static final long serialVersionUID = 4699218448625583956L;
	
	
	//
	// Member Data
	
	private I fConstructID;
	private D fDescriptor;	
	private boolean fEffectivelyActive;
	private boolean fEditable;	
	
	//
    // Constructor
    
    public WireConstruct(I constructid, D descriptor, boolean isEditable, boolean isEffectivelyActive) {
        super();
        
        fConstructID = constructid;
        fDescriptor = descriptor;
        fEditable = isEditable;
        fEffectivelyActive = isEffectivelyActive;
    }
    
    /**
     * Needed by {@link Externalizable}.
     */
    public WireConstruct() {
    }
    
	//
    // Public Methods
    
    public String getName() {
        // Delegates to the descriptor, so an instance from the no-arg constructor needs
        // readExternal first.
        return getESEDescriptor().getName();
    }

    public I getConstructID() {
        return fConstructID;
    }

	public D getESEDescriptor() {
	    return fDescriptor;
    }  
    
    public boolean isEditable() {
        return fEditable;
    }
    
    public boolean isEffectivelyActive() {
        return fEffectivelyActive;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        
        // The order ID, descriptor, editable, active must stay identical to readExternal's reads.
        out.writeObject(fConstructID);
        out.writeObject(fDescriptor);
        out.writeBoolean(fEditable);
        out.writeBoolean(fEffectivelyActive);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        
        fConstructID = (I)in.readObject();
        fDescriptor = (D)in.readObject();
        fEditable = in.readBoolean();
        fEffectivelyActive = in.readBoolean();
    }
    
    // Orders by descriptor name, not ID: "alpha" before "beta" gives a negative result.
    public int compareTo(Object obj) {
 
        if ( obj instanceof IConstruct ) {
            
            IConstruct other = (IConstruct)obj;
            
            return fDescriptor.getName().compareTo(other.getESEDescriptor().getName());
        }
        
        // Anything that is not an IConstruct, including null, sorts as -1.
        return -1;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // With a null ID the result is 31 * 1 + 0 = 31.
        result = prime * result + ((fConstructID == null) ? 0 : fConstructID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check means a subclass instance is never equal to a plain WireConstruct.
        if (getClass() != obj.getClass())
            return false;
        final WireConstruct other = (WireConstruct)obj;
        // Two instances whose IDs are both null count as equal.
        if (fConstructID == null)
        {
            if (other.fConstructID != null)
                return false;
        }
        else if (!fConstructID.equals(other.fConstructID))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Yields the ID and the descriptor separated by one space; a null argument prints as
        // "null".
        return MessageFormat.format("{0} {1}",
                fConstructID,
                fDescriptor);
    }
	
}
