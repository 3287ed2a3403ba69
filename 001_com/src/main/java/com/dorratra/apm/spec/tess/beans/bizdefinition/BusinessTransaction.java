package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 *
 * Encapsulates a business tranasction in the form of a map with the parameters
 *
 *
 */
public class BusinessTransaction extends ABizObject {

   private int btVersion = 1;
    /*
	 * Gets Business Process that a Business Transaction belongs to.
	 * @return name of the Business Process that a Business Transaction belongs to.
     */
    public String getBusinessProcessName() {
	return (String)fields.get("businessProcessName");
    }

    /**
     * Sets Business Process that a Business Transaction belongs to.
     * @param businessProcessName name of the Business Process that a Business Transaction belongs to.
     */
    public void setBusinessProcessName(String businessProcessName) {
	fields.put("businessProcessName", businessProcessName);
    }

    /**
     * Gets name of the Business Transaction.
     * @return name of the Business Transaction.
     */
    public String getBusinessTransactionName() {
	return (String)fields.get("businessTransactionName");
    }

    /**
     * Sets name of the Business Transaction.
     * @param businessTransactionName name of the Business Transaction.
     */
    public void setBusinessTransactionName(String businessTransactionName) {
	fields.put("businessTransactionName", businessTransactionName);
    }

    /**
     * Gets an incarnation id which will be incremented for every business transction update
     * @return incarnation id.
     */
    public Long getIncarnationId() {
	return (Long)fields.get("incarnationId");
    }

    /**
     * Sets an incarnation id which will be incremented for every business transction update.
     * @param incarnationId incarnation id.
     */
    public void setIncarnationId(Long incarnationId) {
	fields.put("incarnationId", incarnationId);
    }

    /**
     * Gets enabled value
     * @return true if its enabled
     */
    public Boolean getEnabled() {
	return (Boolean)fields.get("enabled");
    }

    /**
     * Sets enabled value
     * @param enabled enabled value
     */
    public void setEnabled(Boolean enabled) {
	fields.put("enabled", enabled);
    }

    public Date getCreationDate() {
    	return(Date) fields.get("ts_creation_date");
    }

    public void setCreationDate(Date creationDate) {
    	fields.put("ts_creation_date", creationDate);
    }

    public Date getLastModifiedDate() {
    	return (Date)fields.get("ts_last_modified_date");
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
    	fields.put("ts_last_modified_date", lastModifiedDate);
    }
    
    @Override
    public boolean equals(Object o) {    	
    	if(o==this)
    		return true;
    	if(o==null || !(o instanceof BusinessTransaction) )
    		return false;
    	
    	BusinessTransaction other = (BusinessTransaction)o;
    	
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
    	// Same folding as BusinessProcess: an id of 5 gives 442.
    	hash = hash + (int)(id ^ (id>>>32));
    	return hash;
    }
   
    /**
     * Throws unless both objects have the same id. It then checks the base id parameters and
     * description, then process name, transaction name, enabled flag, incarnation id and both
     * dates.
     */
    public boolean hasChanged(BusinessTransaction other) throws Exception{
	
	if(!equals(other) ) {
	    throw new Exception("Unequal objects cannot be compared this.id : other.id "+getId() + ":"+other.getId());
	}
	else {
    	if(super.hasChanged(other))
    		return true;
		if(	areObjectsEqual(other.getBusinessProcessName(), getBusinessProcessName()) &&
			areObjectsEqual(other.getBusinessTransactionName(), getBusinessTransactionName()) &&
		   areObjectsEqual(other.getEnabled(), getEnabled()) &&
		   (other.getIncarnationId().longValue() == getIncarnationId().longValue()) &&
		   areObjectsEqual(other.getLastModifiedDate(), getLastModifiedDate()) &&
		   areObjectsEqual(other.getCreationDate(), getCreationDate())) {
			return false;
		}
		else {
			return true;
		}
	}    	
    }


    public void readExternal(ObjectInput in) 
                   throws IOException, ClassNotFoundException
    {
	// The base data comes first and btVersion follows it; writeExternal keeps the same order.
	super.readExternal(in);
	btVersion = in.readInt();
    }

    public void writeExternal(ObjectOutput out) 
                    throws IOException
    {
	super.writeExternal(out);
	out.writeInt(btVersion);
    } 
}
