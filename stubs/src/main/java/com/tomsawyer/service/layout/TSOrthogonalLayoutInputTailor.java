/*
 * Stand-in for Tom Sawyer Visualization's TSOrthogonalLayoutInputTailor (com.tomsawyer, not served by any registry): the options of the orthogonal layout of a graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceInputData;

public class TSOrthogonalLayoutInputTailor extends TSGeneralLayoutInputTailor
{
	public TSOrthogonalLayoutInputTailor(TSServiceInputData inputData)
	{
		super(inputData);
	}

	protected String getStyle()
	{
		return ORTHOGONAL;
	}

	public void setHorizontalSpacingBetweenEdges(double value)
	{
		put("horizontalSpacingBetweenEdges", value);
	}

	public void setHorizontalSpacingBetweenNodes(double value)
	{
		put("horizontalSpacingBetweenNodes", value);
	}

	public void setKeepNodeSizes(boolean value)
	{
		put("keepNodeSizes", value);
	}

	public void setVerticalSpacingBetweenEdges(double value)
	{
		put("verticalSpacingBetweenEdges", value);
	}

	public void setVerticalSpacingBetweenNodes(double value)
	{
		put("verticalSpacingBetweenNodes", value);
	}
}
