package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * BusinessProcess, a bean which encapsulates a business process which can have many business transactions under it
 * Equals and hashcode defined on the basis of database id n excluded name
 *
 *
 */
public class BusinessProcess extends ABizObject {

    // version id of this bean
    private int bpVersion = 1;

    public BusinessProcess() { 
    	super();
    }

    /**
     * Gets name of the BusinessProcess.
     * @return name of the BusinessProcess.
     */
    public String getBusinessProcessName() {
		return (String)fields.get("businessProcessName");
    }

    /**
     * Sets name of the BusinessProcess.
     * @param businessProcessName name of the BusinessProcess
     */
    public void setBusinessProcessName(String businessProcessName) {
    	fields.put("businessProcessName", businessProcessName);
    }

    /**
     * Throws unless both objects have the same id. It then compares id parameters and description
     * in the base class, and the process name last.
     */
    public boolean hasChanged(BusinessProcess other) throws Exception{
        if(!equals(other) ) {
            throw new Exception("Unequal objects cannot be compared this.id : other.id "+getId() + ":"+other.getId());
        }
        else {
			if(super.hasChanged(other)) {
				return true;
			}
            // compare fields sequentially
            return !areObjectsEqual(other.getBusinessProcessName(),
                    this.getBusinessProcessName());
        }
    }

    @Override
    public boolean equals(Object o) {
    	if(o==this)
    		return true;
    	if(o==null || !(o instanceof BusinessProcess) )
    		return false;
    	BusinessProcess other = (BusinessProcess)o;

    	// TODO: Need to change for tess generated ids to consider the names too
    	// Based on what we decide as unique key constraint while creating business process
    	if(other.getId().longValue() == this.getId().longValue()) {
    	    return true;
    	}
	return false;
    }

    @Override
    public int hashCode() {
    	int hash = 437;

    	// TODO Same as equals
    	long id = getId();
    	// Folds the 64-bit id into an int. An id of 5 gives 442; an id of 2^32 gives 437 + 1 =
    	// 438.
    	hash = hash + (int)(id ^ (id>>>32));
    	return hash;
    }

    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
	// The base data comes first and bpVersion follows it; writeExternal keeps the same order.
	super.readExternal(in);
	this.bpVersion = in.readInt();
    }

    public void writeExternal(ObjectOutput out)
    throws IOException
    {
	super.writeExternal(out);
	out.writeInt(this.bpVersion);
    }
}
