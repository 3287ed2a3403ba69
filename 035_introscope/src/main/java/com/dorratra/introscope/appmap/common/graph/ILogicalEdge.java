package com.dorratra.introscope.appmap.common.graph;

import java.io.Externalizable;
import java.util.Date;
import java.util.Set;

/**
 * An instance of this interface is a dependency edge between two vertices.
 * 
 * @param <T> T the type of ILogicalVertex at each end of the relationship. 
 */
public interface ILogicalEdge<T extends ILogicalVertex<?>> extends Externalizable {

	/** 
	 * 
	 * @return The source vertex for this edge.
	 */
	public T getTailVertex();
	
	/** 
	 * 
	 * @return The sink vertex for this edge.
	 */
	public T getHeadVertex();
	
	/** 
	 * The {@link ILogicalEdge} can track individual owners 
	 * from the {@code IApmEdge} objects  
	 * @return A set of owner names
	 */
	public Set<String> getOwners();
	
	/**
	 * Is the given name an owner of this edge?
	 * @param owner The name of the owner
	 * @return {@code true}, if the name is an owner of this edge
	 */
	public boolean isOwner(final String owner);
	
	/**
	 * Latest of update for an edge is updated timeStamp of the edge
	 * @return Most recent update date for this edge
	 */
	public Date getUpdateDate();
}
