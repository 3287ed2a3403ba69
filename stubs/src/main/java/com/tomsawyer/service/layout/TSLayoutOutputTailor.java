/*
 * Stand-in for Tom Sawyer Visualization's TSLayoutOutputTailor (com.tomsawyer, not served by any registry): the reading of layout results.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceOutputData;

public class TSLayoutOutputTailor
{
	protected final TSServiceOutputData outputData;

	public TSLayoutOutputTailor(TSServiceOutputData outputData)
	{
		this.outputData = outputData;
	}

	public TSServiceOutputData getOutputData()
	{
		return outputData;
	}
}
