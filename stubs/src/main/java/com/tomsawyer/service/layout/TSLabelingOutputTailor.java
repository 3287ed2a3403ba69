/*
 * Stand-in for Tom Sawyer Visualization's TSLabelingOutputTailor (com.tomsawyer, not served by any registry): the reading of labeling results.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceOutputData;

public class TSLabelingOutputTailor extends TSLayoutOutputTailor
{
	public TSLabelingOutputTailor(TSServiceOutputData outputData)
	{
		super(outputData);
	}
}
