package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Base class for all the definition objects like Business Process and BusinessTransaction
 *
 *
 */
public abstract class ABizObject
implements Externalizable {

    /**
     * Written first by writeExternal and read back first by readExternal.
     */
    private int fVersion = 1;

    // Hashmap to store data as key-value pairs hopefully can prevent
    // addition of new properties/variables if there is a need.

    protected HashMap fields = new HashMap();

    private BizObjectIDParam[] idParams;

    private BizObjectAttribute[] attributes;

    public Long getId() {
	return (Long)fields.get("id");
    }

    public void setId(Long id) {
	fields.put("id", id);
    }

    public String getDescription() {
	return (String)fields.get("description");
    }

    public void setDescription(String description) {
	fields.put("description", description);
    }

    public BizObjectIDParam[] getIdParams() {
	return this.idParams;
    }

    public void setIdParams(BizObjectIDParam[] idParams) {
	this.idParams = idParams;
    }

    /**
     * Get business attributes
     */
    public BizObjectAttribute[] getAttributes() {
	return attributes;
    }

    public void setAttributes(BizObjectAttribute[] attributes) {
	this.attributes = attributes;
    }

    // TODO : implementation yet to be done
    public boolean attributeExists(String name) {
	return true;
    }

    public BizObjectAttribute getAttribute(String name) {
	return null;
    }

    /**
     * Use to initialize the id parameters. Note this creates a deepcopy to avoid usage
     * of same objects in a business transaction/business service
     *
     */
    public void setIdParamsDeep(BizObjectIDParam[] idParams) {
	BizObjectIDParam[] newIdParams = new BizObjectIDParam[idParams.length];
	for (int i = 0; i < idParams.length; i++) {
	    newIdParams[i] = BizObjectIDParam.newInstance(idParams[i]);
	}
	this.idParams = newIdParams;
    }

    /**
     * Checks and compares the id parameters and the description of the two objects.
     * @param other
     * @return true if the other object differs from this one
     */
    protected boolean hasChanged(ABizObject other) {
	boolean value = false;

	// compare id parameters
	BizObjectIDParam[] otherParams = other.getIdParams();
	BizObjectIDParam[] thisParams  = this.getIdParams();

	if( (otherParams==null && thisParams != null) ||
	(otherParams != null && thisParams == null)){
	    return true;
	}
	else if(otherParams!=null && thisParams!=null) {
	    if(otherParams.length == thisParams.length) {
		for(int i=0;i<otherParams.length;i++) {
		    boolean paramFound = false;
		    for(int j=0;j<thisParams.length;j++) {
			// find the matching parameter
			if(areObjectsEqual(otherParams[i], thisParams[j])) {
			    try{
				paramFound = true;
				value = otherParams[i].hasChanged(thisParams[j]);

				if(value) {
				    return true;
				}
			    }
			    catch(Exception e){
				// ignored
			    }
			}
		    }

		    // Atleast one parameter not found
		    if(!paramFound)
			return true;
		}
	    }
	    else {
		return true;
	    }
	}

	// description
	value = !areObjectsEqual(other.getDescription(), this.getDescription());

	return value;	
    }

    /**
     * Null-safe equality: two nulls are equal; null and non-null are not.
     */
    protected boolean areObjectsEqual(Object o1, Object o2) {
        boolean value = false;
        if(o1 == null && o2 == null) {
            value = true;
        }
        else if(o1!= null && o2 != null) {
            value = o1.equals(o2);
        }
        return value;
    }
    
    /**
     * Must read in the same order writeExternal writes: version, fields, id params, attributes.
     * Subclasses read their own data after this.
     */
    public void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException
	    {
	this.fVersion = in.readInt();

	this.fields = (HashMap)in.readObject();

	this.idParams = (BizObjectIDParam[])in.readObject();
	this.attributes = (BizObjectAttribute[])in.readObject();
	    }

    public void writeExternal(ObjectOutput out)
	    throws IOException
	    {
	out.writeInt(this.fVersion);
	out.writeObject(this.fields);

	out.writeObject(this.idParams);
	out.writeObject(this.attributes);
	    }

}
