package com.dorratra.isengard.ongoingquery;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The query ID is a unique ID assigned by the query handler to the running
 * query.  the ID can be externalized to facilitate passing in and out of 
 * messages.  The query ID should be issued by the query manager
 * 
 *
 */
public class QueryID implements IConstructorExternalizable {
	private final int fID;
	
	/**
	 * Constructor for Externalizing this object
	 * 
	 * @param in The stream to read this Query ID from
	 */
	public QueryID(ObjectInput in) throws IOException {
		// Reads the single int that writeExternal writes, so the two must stay in step.
		fID = in.readInt();
	}

	/**
	 * Instantiates a new query ID with the given integer
	 * 
	 * @param id The query ID of this instance
	 */
	public QueryID(int id) {
		this.fID = id;
	}

	/**
	 * Writes out this instance to out as an external object
	 * 
	 * {@inheritDoc}
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fID);
	}
	

	/**
	 * Checks to see if the id is equal.  Uses the Integer id to determine equality
	 * 
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		
		if (obj instanceof QueryID) {
			if (((QueryID)obj).fID == fID) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// The ID itself is the hash, which matches equals comparing only fID. QueryID(7) equals
		// any other QueryID(7), and both hash to 7.
		return fID;
	}
	
}
