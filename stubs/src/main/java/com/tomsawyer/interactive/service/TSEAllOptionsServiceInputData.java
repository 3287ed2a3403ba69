/*
 * Stand-in for Tom Sawyer Visualization's TSEAllOptionsServiceInputData (com.tomsawyer, not served by any registry): layout input data bound to a graph manager.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.service;

import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.layout.TSLayoutInputTailor;

public class TSEAllOptionsServiceInputData extends TSServiceInputData
{
	public TSEAllOptionsServiceInputData(Object graphManager)
	{
		setOption(null, TSLayoutInputTailor.GRAPH_MANAGER, graphManager);
	}
}
