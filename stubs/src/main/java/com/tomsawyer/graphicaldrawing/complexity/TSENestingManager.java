/*
 * Stand-in for Tom Sawyer Visualization's TSENestingManager (com.tomsawyer, not served by any registry): the nesting manager of a drawn graph manager: it also knows the builder of the edges drawn for collapsed nodes.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.complexity;

import com.tomsawyer.drawing.complexity.TSNestingManager;
import com.tomsawyer.graphicaldrawing.builder.TSEdgeBuilder;

public class TSENestingManager extends TSNestingManager
{
	private TSEdgeBuilder metaEdgeBuilder;

	public TSEdgeBuilder getMetaEdgeBuilder()
	{
		return metaEdgeBuilder;
	}

	public void setMetaEdgeBuilder(TSEdgeBuilder builder)
	{
		this.metaEdgeBuilder = builder;
	}
}
