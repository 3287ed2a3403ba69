package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.types.OwnerType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * See {@link ILogicalEdge} for details..
 *
 */
public class LogicalEdge implements ILogicalEdge<LogicalVertex> {
	
    private LogicalVertex fTailVertex;
    private LogicalVertex fHeadVertex;
    private Date fUpdateDate;
	private Set<IApmEdge> fEdges;
	private Map<String, Date> fOwnerToUpdateDate;
	/**
	 * Always true in the code shown, so addEdge never stores into fEdges.
	 */
	private boolean fPerformanceFlag = true;
	
	
	/** Public constructor for externalizable contract */
	public LogicalEdge() {
		super();
	}

	/**
	 * 
	 * @param tailVertex The source vertex for this edge.
	 * @param headVertex The sink vertex for this edge.
	 */
	public LogicalEdge(final LogicalVertex tailVertex, final LogicalVertex headVertex) {
		super();
		
		fTailVertex = tailVertex;
		fHeadVertex = headVertex;
		fEdges = new HashSet<IApmEdge>();
		fOwnerToUpdateDate = new HashMap<String, Date>();
	}

	@Override
	public LogicalVertex getTailVertex() {
		return fTailVertex;
	}

	@Override
	public LogicalVertex getHeadVertex() {
		return fHeadVertex;
	}

	@Override
	public Set<String> getOwners() {
		// This is a read-only live view: owners added later show up in it, but callers cannot
		// change it.
		return Collections.unmodifiableSet(fOwnerToUpdateDate.keySet());
	}
	
	@Override
	public boolean isOwner(String owner) {
		return fOwnerToUpdateDate.containsKey(owner);
	}
	
	/**
	 * Returns the last time a given owner updated this edge
	 * @param owner Name of the owner. Or owner key in the case of transaction
	 */
	public Date getUpdateDateforOwner(String owner) {
		return fOwnerToUpdateDate.get(owner);
	}
	
	/**
	 * 
	 * @return - Unmodifiable map of all owners to their lastTimeItWasUpdated
	 */
	Map<String, Date> getOwnerToUpdateDateMap() {
		// A read-only view of the live map, so later addEdge calls show through.
		return Collections.unmodifiableMap(fOwnerToUpdateDate);
	}
		
	/**
	 * Method returns the last updated/edited date for this edge
	 * If date is null then it is set/replaced by the date of the next added edge
	 *
	 */
	@Override
	public Date getUpdateDate() {
		return fUpdateDate;
	}

	
	/**
	 * Add the given edge into this logical edge. 
	 * 
	 * @param edge The edge to add
	 * @return {@code true}, if the edge is not {@code null}, otherwise {@code false} 
	 */
	public boolean addEdge(final IApmEdge edge) {
		// A null edge is rejected before any date or owner is touched.
		boolean success = false;
		
		if(edge == null) {
			return success;
		}
		if (fPerformanceFlag) {
			success = true;
		} else {
			success = fEdges.add(edge);
		}
		//This keeps track of the last time this ILogicalEdge was updated. 
	    success = true;
		// Keeps the latest update date across all added edges. The first edge's date seeds it;
		// later edges replace it only if strictly newer.
		if (fUpdateDate == null) {
			fUpdateDate = edge.getUpdateDate();
		}
		else if (fUpdateDate.getTime() < edge.getUpdateDate().getTime()) {
			fUpdateDate = edge.getUpdateDate();
		}
		
		final IApmOwner owner = edge.getOwner();
		if( owner != null) {
		   final String ownerName = owner.getName();
		   // The owner name is recorded with the edge's date, so isOwner and getUpdateDateforOwner
		   // see it.
		   addOwner(ownerName, edge.getUpdateDate());
		   
		   // Add a residual transaction owner in the Biztransaction case
		   if ( OwnerType.BIZTRANSACTIONCOMPONENT == owner.getType() ) {
			   // Key is built from the first two groups of the business name, separated by "|"
			   final Matcher matcher = BusinessProcessGraph.kBizNamePattern.matcher(ownerName);
			   // The transaction key is added only when the pattern matches and has exactly three
			   // groups. Otherwise only the full owner name is recorded.
			   if(matcher.find() && matcher.groupCount() == 3) {
					String transactionPath = new StringBuilder(String.valueOf(matcher.group(1))).append("|").append(matcher.group(2)).toString();
					// The edge is now owned both by the full component name and by the shorter
					// transaction key.
					addOwner(transactionPath, edge.getUpdateDate());
			   }
		   }
		}		
		return success;
	}
	
	/**
	 * Updates the fOwnerToUpdateDate map with the correct/latest timestamp of an owner
	 * @param owner - which user object
	 * @param newDate - what date does it have
	 */
	private void addOwner(String owner, Date newDate) {
		// A new owner takes the given date. A known owner keeps the later of its two dates, and an
		// equal date leaves the entry unchanged.
		if (!fOwnerToUpdateDate.containsKey(owner)) {
			fOwnerToUpdateDate.put(owner, newDate);
		}
		else { 
			//master table already contains this owner, so keep only the most recent date
			Date oldDate = fOwnerToUpdateDate.get(owner);
			if (newDate.getTime() > oldDate.getTime())
					fOwnerToUpdateDate.put(owner, newDate);
		}
	}
	
	Set<IApmEdge> getEdges() {
		return fEdges;
	}
	
	@Override
	public int hashCode() {
		final StringBuilder strBldr = new StringBuilder("Logical Edge: ");
		
		if(fTailVertex != null) {
			strBldr.append(fTailVertex.hashCodeString()).append("-->");
		}
		if(fHeadVertex != null) {
			strBldr.append(fHeadVertex.hashCodeString());
		}
		
		return strBldr.toString().hashCode();
	}
	
	@Override
	public boolean equals(final Object obj) {
		boolean retValue = false;
		
		if(this == obj) {
			retValue = true;	
		} else if (obj instanceof LogicalEdge) {
			LogicalEdge otherObj = (LogicalEdge)obj;
			if(fTailVertex.equals(otherObj.fTailVertex) && fHeadVertex.equals(otherObj.fHeadVertex )) {
				retValue = true;
			} 
		}
		return retValue;
	}


	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  LogicalEdge");
		strBldr.append("\n\tTail Vertex:  [").append(fTailVertex).append("]").append("\n\tHead Vertex:  [").append(fHeadVertex).append("]");
		return strBldr.toString();
	}
		

	/**
	 * Clears the contained edges and the owner table.
	 */
	protected void teardown() {
		// Both collections are emptied in place, and the endpoints and update date are kept.
		fEdges.clear();
		fOwnerToUpdateDate.clear();
	}
	
	/**
	 * Reads the new object from the input during deserialization.
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Only the endpoints and update date are stored. Owners and contained edges are not
		// written, so after reading, those collections start empty.
		fEdges = new HashSet<IApmEdge>();
		fOwnerToUpdateDate = new HashMap<String, Date>();
		fTailVertex = (LogicalVertex)in.readObject();
		fHeadVertex = (LogicalVertex)in.readObject();
		fUpdateDate = (Date) in.readObject();
	}
	
	/**
	 * Writes out the object to the output during serialization.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The write order must match readExternal: tail, head, then date.
		out.writeObject(fTailVertex);
		out.writeObject(fHeadVertex);
		out.writeObject(fUpdateDate);
	}
	
}
