package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmEdge;

import java.io.Externalizable;
import java.util.Collection;

/**
 * An instance of this interface is a dependency graph whose vertices are
 * instances of {@link ILogicalVertex}, which contains
 * relationships amongst instances of {@link ILogicalEdge}.
 *
 * @param <T>  The type of vertex contained by this graph
 */
public interface IGraph<T extends ILogicalVertex<?>> 
    extends Externalizable {

	/**
	 * Add the given edge into this graph.  This graph must not
	 * allow duplicate edges but must allow the same given edge
	 * to have multiple owners. 
	 * 
	 * @param edge The edge to add
	 * @return {@code true}, if the edge did not already exist in this graph,
	 *         otherwise {@code false} 
	 */
	public boolean addEdge(final IApmEdge edge);
	
    /** 
     * @return A collection of {@link ILogicalVertex} that exist in
     *         this graph.
     */
	public Collection<T> getVertices();
	
	/**
	 * Clears the vertices and edges in this graph.
     */
	public void teardown();
}
