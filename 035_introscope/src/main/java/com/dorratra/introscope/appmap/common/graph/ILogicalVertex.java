package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmMetricPath;

import java.io.Externalizable;
import java.util.Collection;
import java.util.Date;

/**
 * 
 * @param <T> The type of the ILogicalEdge(s) adjacent to this vertex
 */
public interface ILogicalVertex<T extends ILogicalEdge<?>> 
    extends Externalizable {

	/**
	 * @return The label of the vertex
	 */
	public String getLabel();

    /**
     * @return List of metric paths associated with this vertex.
     */
    public Collection<IApmMetricPath> getMetricPaths();

	
    /** 
     * @return A collection of {@link ILogicalEdge} that are adjacent to this vertex.
     */
	public Collection<T> getEdges();
	
	/**
	 * returns the vertex's updatedDate timestamp
	 * @return Most recent update date for this
	 */
	public Date getUpdateDate();
}
