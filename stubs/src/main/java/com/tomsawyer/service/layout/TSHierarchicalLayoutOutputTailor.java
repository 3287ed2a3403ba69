/*
 * Stand-in for Tom Sawyer Visualization's TSHierarchicalLayoutOutputTailor (com.tomsawyer, not served by any registry): the reading of hierarchicallayout results.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceOutputData;

public class TSHierarchicalLayoutOutputTailor extends TSLayoutOutputTailor
{
	public TSHierarchicalLayoutOutputTailor(TSServiceOutputData outputData)
	{
		super(outputData);
	}
}
